/*
 * Lists the three update server targets, each pairing a display label with an update URL and a
 * site code, all held in public fields. PREPRODUCTION and INTEGRATION share one site code, while
 * PRODUCTION has its own.
 */
package fr.allano.agent.custo.config;

/**
 * Configuration du serveur pour la mise à jour
 * Production / Preproduction / Integration
 */
public enum ServerEnvironment {
    PRODUCTION("Production", "https://update-server.example/agentcustoV2/update.php", "556388"),
    PREPRODUCTION("Preproduction", "https://update-server.example/agentcustov2/update.php", "556389"),
    INTEGRATION("Integration", "http://192.168.1.1/agentcustoV2/update.php", "556389");

    public String label;
    public String updateUrl;
    public String siteCode;

    ServerEnvironment(String label, String updateUrl, String siteCode) {
        this.label = label;
        this.updateUrl = updateUrl;
        this.siteCode = siteCode;
    }
}
