package xyz.lanlevio.cashu.entities.rest;

/**
 * Adds nothing to the nut09 restore response, and exists so it can be used from this package.
 */
public class PostRestoreResponse extends xyz.lanlevio.cashu.entities.rest.nut09.PostRestoreResponse {
}
