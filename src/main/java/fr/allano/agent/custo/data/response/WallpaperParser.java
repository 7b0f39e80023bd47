/*
 * Builds a Wallpaper from one JSON entry; "name" and "url" are required and throw JSONException
 * when missing.
 */
package fr.allano.agent.custo.data.response;

import fr.allano.agent.custo.data.Wallpaper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for wallpapers
 *
 */
public final class WallpaperParser {

    public Wallpaper parse(JSONObject rawWallpaper) throws JSONException {
        Wallpaper wallpaper = new Wallpaper();
        wallpaper.setTitle(rawWallpaper.getString("name"));
        wallpaper.setUrl(rawWallpaper.getString("url"));
        // Keys are reused with other meanings: "force" sets fullscreen and "set" sets cropping,
        // each false when absent.
        wallpaper.setFullscreen(rawWallpaper.optBoolean("force"));
        wallpaper.setCropped(rawWallpaper.optBoolean("set"));
        wallpaper.setBouyguesOnly(rawWallpaper.optBoolean("bouyguesonly"));
        return wallpaper;
    }
}
