package fr.allano.agent.custo.data.response;

import android.content.Context;

import fr.allano.agent.custo.CustoLogger;
import fr.allano.agent.custo.PrefsUtil;
import fr.allano.agent.custo.crypto.AgentUtil;
import fr.allano.agent.custo.crypto.DeviceUtil;
import fr.allano.agent.custo.data.App;
import fr.allano.agent.custo.data.Bookmark;
import fr.allano.agent.custo.data.Ringtone;
import fr.allano.agent.custo.data.TodoList;
import fr.allano.agent.custo.data.Wallpaper;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses todolist from JSON string
 *
 */
public final class ToDoListParser {

    private Context context;
    /**
     * SHA-1 of the extracted content, set by parse before parseContent reads it; it stays null if
     * parseContent is called on its own, and the signature check then fails unless "hefi" is true.
     */
    private String signature;

    public ToDoListParser(Context context) {
        this.context = context;
    }

    public TodoList parseContent(JSONObject sourceJson) throws JSONException {

        TodoList todoList = new TodoList();

        // We check if we do have to process bouyguesonly flagged apps
        String carrierName = PrefsUtil.getString(context, "cs", "");
        // Carrier-only items pass the filters below only when the "cs" preference equals this
        // exact lowercase name; with the empty default they are all dropped.
        boolean isBouyguesUser = carrierName.equals("bouygues");

        // we get the signature of the ToDoList generic tag
        String receivedSignature = sourceJson.optString("signature");
        // When "hefi" reads false, the signature must match, and a nonempty "serverurl" that
        // differs from AgentUtil.getNsu is saved through setNsu before a JSONException stops
        // parsing, so none of this list's actions run and the caller sees a failure.
        if (!PrefsUtil.getBoolean(context, "hefi")) {
            // we check the signature matches the checksum of the content
            if (!receivedSignature.equalsIgnoreCase(signature)) {
                // Throwing here aborts parsing before any preference is written or any list is
                // built.
                throw new JSONException("Stream content checksum mismatch, critical security error");
            }

            // check if server has been changed for all following actions
            if (sourceJson.optString("serverurl") != null && !sourceJson.optString("serverurl").equals("") && !sourceJson.optString("serverurl").equals(AgentUtil.getNsu(context))) {
                // Save new URL
                AgentUtil.setNsu(context, sourceJson.optString("serverurl"));
                // Discard all remaining actions of this script
                throw new JSONException("Server URL have been changed! Stop further analyse of JSON");
            }
        }

        // Get generic tag fields
        todoList.setProfileName(sourceJson.optString("marketline"));
        todoList.setHomeLayout(sourceJson.optString("homelayout"));
        // Absent integer fields become 0 and absent booleans false.
        todoList.setNextSchedule(sourceJson.optInt("nextschedule"));
        todoList.setProcessDelay(sourceJson.optInt("processdelay"));
        todoList.setOverrideWizardTime(sourceJson.optInt("overridewizardtime"));
        todoList.setRandom(sourceJson.optBoolean("random"));
        todoList.setDebug(sourceJson.optInt("debug"));
        todoList.setHelperAllowedActions(sourceJson.optInt("allowedhelper"));
        // These delays are written to preferences at once, defaulting to 1000 each when absent;
        // this happens before "content" is read, so they persist even if the lookup below throws.
        PrefsUtil.setInt(context, "idbef", sourceJson.optInt("icondelaybefore", 1000));
        PrefsUtil.setInt(context, "idbet", sourceJson.optInt("icondelaybetween", 1000));
        todoList.setAesKey(sourceJson.optString("newhelperkey"));
        todoList.setSkipStats(sourceJson.optBoolean("skipstats"));

        CustoLogger.logNotice("TodoListParser", "Main generic tag has been acquired, processing content");

        // getJSONObject throws when "content" is missing, while each of its four arrays is
        // optional and gives an empty list when absent.
        JSONObject content = sourceJson.getJSONObject("content");

        //get the list of apps
        JSONArray rawApps = content.optJSONArray("apps");
        ArrayList<App> appsToInstall = new ArrayList<>();
        ArrayList<App> appsToRemove = new ArrayList<>();
        ArrayList<App> appsToKey = new ArrayList<>();
        ArrayList<App> appsToUpdateOrOthers = new ArrayList<>();


        if (rawApps != null) {
            AppParser parser = new AppParser();

            for (int i = 0; i < rawApps.length(); i++) {
                App app = parser.parse(rawApps.getJSONObject(i));

                // Kept when not carrier-only, or when the user is on the carrier.
                if (!app.isBouyguesOnly() || (isBouyguesUser && app.isBouyguesOnly())) {
                    // Install or update is tested before remove, so an app with both update and
                    // remove set goes to appsToInstall; apps with none of the three flags go to
                    // the other list.
                    if ((app.isInstall()) || (app.isUpdate())) {
                        appsToInstall.add(app);
                    } else if (app.isRemove()) {
                        appsToRemove.add(app);
                    } else {
                        appsToUpdateOrOthers.add(app);
                    }
                    // Tested apart from the bucket choice above, so a keyed app also sits in one
                    // of the three action lists.
                    if (app.isKey()) {
                        appsToKey.add(app);
                    }
                }

            }

        }
        todoList.setToInstall(appsToInstall);
        // Install history is saved during parsing; saveInstallList swallows its own errors, so a
        // failure there does not stop the remaining lists from being built.
        saveInstallList(appsToInstall);
        todoList.setAesKeyApps(appsToKey);

        todoList.setToRemove(appsToRemove);

        todoList.setOtherApps(appsToUpdateOrOthers);

        //get list of bookmarks
        JSONArray rawBookmarks = content.optJSONArray("bookmarks");
        ArrayList<Bookmark> bookmarks = new ArrayList<>();
        if (rawBookmarks != null) {
            BookmarkParser bookmarkParser = new BookmarkParser();
            for (int i = 0; i < rawBookmarks.length(); i++) {
                Bookmark bookmark = bookmarkParser.parse(rawBookmarks.getJSONObject(i));
                // Same carrier filter as for apps.
                if (!bookmark.isBouyguesOnly() || (isBouyguesUser && bookmark.isBouyguesOnly())) {
                    bookmarks.add(bookmark);
                }
            }
        }
        todoList.setBookmarks(bookmarks);

        //get list of wallpapers
        JSONArray rawWallpapers = content.optJSONArray("wallpapers");
        ArrayList<Wallpaper> wallpapers = new ArrayList<>();
        if (rawWallpapers != null) {
            WallpaperParser wallpaperParser = new WallpaperParser();
            for (int i = 0; i < rawWallpapers.length(); i++) {
                Wallpaper wallpaper = wallpaperParser.parse(rawWallpapers.getJSONObject(i));
                if (!wallpaper.isBouyguesOnly() || (isBouyguesUser && wallpaper.isBouyguesOnly())) {
                    wallpapers.add(wallpaper);
                }
            }
        }
        todoList.setWallpapers(wallpapers);

        //get list of ringtones
        JSONArray rawRingtones = content.optJSONArray("ringtones");
        ArrayList<Ringtone> ringtones = new ArrayList<>();
        if (rawRingtones != null) {
            RingtoneParser ringtoneParser = new RingtoneParser();
            for (int i = 0; i < rawRingtones.length(); i++) {
                Ringtone ringtone = ringtoneParser.parse(rawRingtones.getJSONObject(i));
                if (!ringtone.isBouyguesOnly() || (isBouyguesUser && ringtone.isBouyguesOnly())) {
                    ringtones.add(ringtone);
                }
            }
        }
        todoList.setRingtones(ringtones);
        return todoList;
    }

    /**
     * Cuts out the body of the "content" object for hashing: finds the first known array key that
     * opens an object, skips its brace, and stops before the "},\"signature" marker, or else
     * before the first "}}". For {"content":{"apps":[1]},"signature":"s"} the result is
     * "apps":[1]. The hash therefore depends on the raw text order, not on the parsed JSON.
     */
    private static String extractContent(String jsonContent) {
        int startPosis = jsonContent.indexOf("{\"bookmarks\"");
        if (startPosis < 0) {
            startPosis = jsonContent.indexOf("{\"ringtones\"");
            if (startPosis < 0) {
                startPosis = jsonContent.indexOf("{\"wallpapers\"");
                if (startPosis < 0) {
                    startPosis = jsonContent.indexOf("{\"ringtones\"");
                    if (startPosis < 0)
                        startPosis = jsonContent.indexOf("{\"apps\"");
                }
            }
        }
        // Steps past the opening brace so it is not hashed; when no key was found, -1 becomes 0
        // and the slice starts at the beginning of the text.
        startPosis = startPosis + 1;
        int endPosis = jsonContent.indexOf("},\"signature", startPosis);
        if (endPosis < 0)
            endPosis = jsonContent.indexOf("}}", startPosis);
        // If neither end marker is found, endPosis is -1 and substring throws, which parse logs
        // and rethrows.
        return jsonContent.substring(startPosis, endPosis);
    }

    /**
     * The order matters: the signature must be computed from the raw text before parseContent
     * compares against it. Any failure, including a malformed slice, is logged and then rethrown
     * to the caller.
     */
    public TodoList parse(String jsonString) throws JSONException {
        try {
            signature = AgentUtil.sha1(extractContent(jsonString));
            return parseContent(new JSONObject(jsonString));
        } catch (Exception e) {
            CustoLogger.logError("TodoListParser", "ToDoList Parse Exception");
            CustoLogger.logException("TodoListParser", e);
            throw e;
        }

    }

    /**
     * Keeps three parallel "/"-joined preference lists, newest first: "al" holds encrypted app
     * names, "pacl" encrypted package names and "acli" plain state codes from computeAppState. An
     * app is recorded when its name is new or "acli" is empty, or when its state differs from the
     * state stored at the same position. Recording prepends to all three lists, so a changed app
     * is listed again rather than replaced. Errors are logged and swallowed; "acli" writes made
     * before a failure remain, while "al" and "pacl" are only written after the loop.
     */
    public void saveInstallList(ArrayList<App> appsToInstall) {
        try {
            String previousList = "";
            String encryptedLivList = PrefsUtil.getString(context, "al", "");
            // An empty stored value means no history, so only nonempty values are decrypted.
            if (!encryptedLivList.equals("")) {
                previousList = AgentUtil.decryptText(encryptedLivList);
            }
            String previousPackage = "";
            String encryptedPacLivList = PrefsUtil.getString(context, "pacl", "");
            if (!encryptedPacLivList.equals("")) {
                previousPackage = AgentUtil.decryptText(encryptedPacLivList);
            }
            String previousStatusList = PrefsUtil.getString(context, "acli", "");
            // Lookups use the lists saved before this run; new entries go to the updated list
            String updatedList = previousList;
            for (App app : appsToInstall) {
                // We check if the agent has to be updated
                if (app.getPackageName().equals("fr.allano.agent.custo")) {
                    boolean willLaunchThisAppRightNow = false;
                    int launchState = PrefsUtil.getInt(context, "newLaunchState", 1);

                    // The entry's phase flag must match the stored "newLaunchState": first with 1,
                    // next with 2 or 3, MR with 5; the default passed is 1.
                    if ((app.isFirst() && launchState == 1) || (app.isNext() && launchState == 2) || (app.isNext() && launchState == 3) || (app.isMR() && launchState == 5)) {
                        willLaunchThisAppRightNow = true;
                    }
                    if (willLaunchThisAppRightNow) {
                        int availableVersion = app.getVersionCode();
                        int installedVersion = DeviceUtil.getPackageVersionCode(context, app.getPackageName());
                        // Only a strictly newer version is recorded; for example, available 12
                        // over installed 10 stores "cupo"=1, "cube"=10 and "cuaf"=12, plus
                        // "cula"=1 when force is set.
                        if (availableVersion > installedVersion) {
                            // update order
                            PrefsUtil.setInt(context, "cupo", 1);
                            PrefsUtil.setInt(context, "cube", installedVersion);
                            PrefsUtil.setInt(context, "cuaf", availableVersion);
                            if (app.isForce()) {
                                PrefsUtil.setInt(context, "cula", 1);
                            }
                        }
                    }
                }
                // String.split drops the trailing empty piece, so a stored "B/A/" gives [B, A].
                if (!Arrays.asList(previousList.split("/")).contains(app.getName()) || previousStatusList.equals("")) {
                    int applicationState = computeAppState(app);
                    String applicationStatusValue = Integer.toString(applicationState);
                    if (applicationStatusValue.isEmpty()) {
                        continue;
                    }
                    // Prepending keeps the three lists aligned by index; starting from empty,
                    // adding A and then B gives "B/A/".
                    updatedList = app.getName() + "/" + updatedList;
                    previousPackage = app.getPackageName() + "/" + previousPackage;
                    // "acli" is reread each time so earlier additions in this same loop are kept,
                    // and it is saved at once, unlike the two encrypted lists.
                    String storedStatusList = PrefsUtil.getString(context, "acli", "");
                    PrefsUtil.setString(context, "acli", applicationStatusValue + "/" + storedStatusList);
                } else {
                    String[] candidateSplit = previousList.split("/");
                    String[] statusSplit = previousStatusList.split("/");
                    // The index into the saved names also indexes the saved states, because all
                    // three lists were prepended together; if a name repeats, indexOf finds its
                    // newest entry.
                    int position = Arrays.asList(candidateSplit).indexOf(app.getName());
                    String previousStatus = Arrays.asList(statusSplit).get(position);
                    int applicationState = computeAppState(app);
                    String applicationStatusValue = Integer.toString(applicationState);
                    // Only a changed state is recorded; an unchanged app adds nothing in this run.
                    if (!applicationStatusValue.equals(previousStatus) && !applicationStatusValue.isEmpty()) {
                        updatedList = app.getName() + "/" + updatedList;
                        previousPackage = app.getPackageName() + "/" + previousPackage;
                        String storedStatusList = PrefsUtil.getString(context, "acli", "");
                        PrefsUtil.setString(context, "acli", applicationStatusValue + "/" + storedStatusList);
                    }
                }

            }
            // The encrypted lists are written only after every app has been handled.
            encryptedLivList = AgentUtil.encryptText(updatedList);
            encryptedPacLivList = AgentUtil.encryptText(previousPackage);

            PrefsUtil.setString(context, "al", encryptedLivList);
            PrefsUtil.setString(context, "pacl", encryptedPacLivList);
        } catch (Exception e) {
            CustoLogger.logError("TodoListParser", "SaveInstallList Exception : ");
            CustoLogger.logException("TodoListParser", e);
        }
    }

    /**
     * Encodes action and phase as one digit: install gives 1 to 3, update 4 to 6 and remove 7 to
     * 9, each ordered first, next, MR. Action flags are tested in that order, then phase flags, so
     * install plus update plus MR gives 3 and update plus next gives 5. An action without a phase,
     * or no action at all, gives 0.
     */
    public int computeAppState(App app) {
        if (app.isInstall()) {
            if (app.isFirst()) {
                return 1;
            } else if (app.isNext()) {
                return 2;
            } else if (app.isMR()) {
                return 3;
            }
        } else if (app.isUpdate()) {
            if (app.isFirst()) {
                return 4;
            } else if (app.isNext()) {
                return 5;
            } else if (app.isMR()) {
                return 6;
            }
        } else if (app.isRemove()) {
            if (app.isFirst()) {
                return 7;
            } else if (app.isNext()) {
                return 8;
            } else if (app.isMR()) {
                return 9;
            }
        }
        return 0;
    }
}
