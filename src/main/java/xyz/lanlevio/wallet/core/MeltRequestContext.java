/*
 * Carries a melt request's amount, unit, invoice and target mint URL together.
 */
package xyz.lanlevio.wallet.core;

public record MeltRequestContext(long amount, String unit, String invoice, String mintUrl) {}
