package org.bukkit.plugin;

/**
 * Stand-in for the server API's registration of a service provider, such as Vault's Permission.
 */
public class RegisteredServiceProvider<T> {

    private final T provider;

    public RegisteredServiceProvider(T provider) {
        this.provider = provider;
    }

    public T getProvider() {
        return provider;
    }

}
