package xyz.lanlevio.wallet.core.state;

import com.fasterxml.jackson.databind.module.SimpleModule;

/**
 * Jackson module that provides serialization/deserialization support for {@link WalletState}.
 * This module registers custom serializers and deserializers for wallet-related types.
 */
public final class WalletStateModule extends SimpleModule {

    public WalletStateModule() {
        super("wallet-state-module");
        addSerializer(WalletState.class, new WalletStateSerializer());
        // The deserializer instance is shared by every mapper that uses this module; its only
        // state is the negotiator.
        addDeserializer(WalletState.class, new WalletStateDeserializer());
        // SchemaVersion needs its own serializers so that it can be read and written on its own,
        // outside of WalletState.
        addSerializer(SchemaVersion.class, new SchemaVersionSerializer());
        addDeserializer(SchemaVersion.class, new SchemaVersionDeserializer());
    }
}
