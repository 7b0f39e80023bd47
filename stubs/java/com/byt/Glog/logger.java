// Stand-in for the operator sign-in SDK's logger: keeps the level set per module.
package com.byt.Glog;

import java.util.HashMap;
import java.util.Map;

public class logger {
    private static final Map<String, Integer> levels = new HashMap<>();

    public void SetLogLevelForModule(int level, String module) {
        levels.put(module, level);
    }
}
