/*
 * Prints the API version and prefix from ClientConfig as two key=value lines on standard output.
 */
package xyz.lanlevio.wallet.cli.commands;

import picocli.CommandLine.Command;

import xyz.lanlevio.wallet.core.ClientConfig;

@Command(name = "api-version", description = "Print the configured API version and prefix")
public class ApiVersionCmd implements Runnable {
    @Override
    public void run() {
        String version = ClientConfig.apiVersion();
        String prefix = ClientConfig.apiPrefix();
        System.out.println("apiVersion=" + version);
        System.out.println("apiPrefix=" + prefix);
    }
}
