package xyz.lanlevio.cashu.entities.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The NUT-05 melt quote of the bolt11 method; it carries the fields of every melt quote.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PostMeltQuoteBolt11Response extends PostMeltQuoteResponse {
}
