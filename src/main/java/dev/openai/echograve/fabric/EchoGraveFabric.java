/*
 * Creates one shared EchoGrave instance with default settings when the class loads; init does
 * nothing more.
 */
package dev.openai.echograve.fabric;

import dev.openai.echograve.EchoGrave;
import dev.openai.echograve.EchoGraveConfig;

/** Fabric adapter. */
public final class EchoGraveFabric {
    public static final EchoGrave MOD = new EchoGrave(EchoGraveConfig.defaults());

    public static void init() {}
}
