/*
 * Builds a Bookmark from one JSON entry of the to-do list.
 */
package fr.allano.agent.custo.data.response;

import fr.allano.agent.custo.data.Bookmark;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for bookmarks
 *
 */
public final class BookmarkParser {

    public Bookmark parse(JSONObject rawBookmark) throws JSONException {
        Bookmark bookmark = new Bookmark();
        bookmark.setTitle(rawBookmark.getString("name"));
        bookmark.setUrl(rawBookmark.getString("url"));
        // The "icon" key supplies the folder; "name", "url" and "icon" are required and throw
        // JSONException when missing.
        bookmark.setFolder(rawBookmark.getString("icon"));
        bookmark.setBouyguesOnly(rawBookmark.optBoolean("bouyguesonly"));
        return bookmark;
    }
}
