package config;

/** Empty base of the app's configuration classes. */
public class BaseConfig {
}
