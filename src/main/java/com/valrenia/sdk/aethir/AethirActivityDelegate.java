/*
 * Holds the two callbacks supplied by the activity and runs them in a fixed order on create.
 */
package com.valrenia.sdk.aethir;

final class AethirActivityDelegate {
    private final AethirRuntimeReceiverRegistrar registrar;
    private final AethirLauncher launcher;

    AethirActivityDelegate(AethirRuntimeReceiverRegistrar registrar, AethirLauncher launcher) {
        this.registrar = registrar;
        this.launcher = launcher;
    }

    void onCreate() {
        // Registration comes before launch, so the receiver already exists when the launched
        // activity starts.
        registrar.register();
        launcher.launch();
    }
}
