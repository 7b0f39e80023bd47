package fr.allano.agent.custo.crypto;

public final class AesCrypto {

    private AesCrypto() {
    }

    /**
     * The update server's answer (or a helper file), encrypted with the app's key, as JSON text;
     * null when it can't be read.
     */
    public static String decrypt(String stream) {
        if (stream == null) {
            return null;
        }
        return AgentUtil.decryptText(stream);
    }
}
