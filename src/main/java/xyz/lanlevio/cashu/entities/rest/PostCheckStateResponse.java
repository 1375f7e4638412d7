/*
 * An empty subclass that re-exports the nut07 check-state response in this package.
 */
package xyz.lanlevio.cashu.entities.rest;

public class PostCheckStateResponse extends xyz.lanlevio.cashu.entities.rest.nut07.PostCheckStateResponse {
}
