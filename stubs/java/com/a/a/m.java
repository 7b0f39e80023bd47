// Stand-in for the analytics SDK's tracker (com.a.a.m), which can't be had here.
// a() gathers the fields of one hit, b() records the hit as one line of hits.log under the
// app's files dir and clears the fields.
package com.a.a;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.util.LinkedHashMap;
import java.util.Map;

public class m {
    private final Context context;
    private final Map<String, String> fields = new LinkedHashMap<>();

    public m(int timeoutMs, int retryCount, Context context) {
        this.context = context;
    }

    /** Starts a new hit with no field. */
    public void c() {
        fields.clear();
    }

    public void a(String key, String value) {
        fields.put(key, value);
    }

    public void b() {
        StringBuilder line = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            line.append(field.getKey()).append('=').append(field.getValue()).append(' ');
        }
        try (FileWriter out = new FileWriter(new File(context.getFilesDir(), "hits.log"), true)) {
            out.write(line.toString().trim() + "\n");
        } catch (Exception e) {
            // a hit that can't be written is lost, as one that can't be sent
        }
        fields.clear();
    }
}
