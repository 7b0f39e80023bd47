package fr.allano.agent.custo;

import fr.allano.agent.custo.config.ServerEnvironment;

public final class CustoConfig {
    /**
     * Fixed at class load, so every reader sees PRODUCTION.
     */
    public final static ServerEnvironment ENVIRONMENT = ServerEnvironment.PRODUCTION;
}
