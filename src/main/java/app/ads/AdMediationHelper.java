/*
 * Builds AdMob ad requests and turns remote key-value control maps into weighted lists of ad
 * networks for banner, ngs and native slots. Each load method first checks that the last
 * configuration fetch is not too old. It then picks a control map by ad source and region, parses
 * it into AdEntry objects and filters them through the AdUtils allow checks. Parsing also writes
 * shared AdConfig fields, such as the admob list and index, the auto flag and the native pairing
 * values, and the banner and ngs loaders read the admob list and index right after parsing.
 * pickWeightedNetwork then chooses one name from a returned list, and logNetworkList prints it.
 */
package app.ads;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.smartads.ads.AdSize;
import com.smartads.plugin.GameApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdMediationHelper {

    /**
     * True while an interstitial is on screen: its show sets it and its close clears it, through
     * the three methods below.
     */
    private static boolean ngsShowing = false;

    /**
     * With AdConfig.designedForFamilies set, the request carries an AdMob extras bundle with
     * is_designed_for_families true and is tagged for child-directed treatment; otherwise it is a
     * default request. A new request is built on each call.
     */
    public static AdRequest createAdRequest() {
        AdRequest adRequest;
        if (AdConfig.designedForFamilies) {
            AdLog.log("idea ...", "admob");
            Bundle extras = new Bundle();
            extras.putBoolean("is_designed_for_families", true);
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .tagForChildDirectedTreatment(true)
                    .build();
        } else {
            AdLog.log("good idea ...", "admob");
            adRequest = new AdRequest.Builder().build();
        }
        return adRequest;
    }

    /**
     * Compares the last fetch time with the wall clock: with configExpireMillis of 60000 and a
     * fetch made 61000 ms ago, it returns true, and at exactly 60000 ms it still returns false.
     */
    public static boolean isConfigExpired() {
        long lastParseTime = GameApplication.getInstance().getConfiguration().getLastFetchTime();
        long now = System.currentTimeMillis();
        // A fetch time of 0 or less counts as not expired.
        return lastParseTime > 0 && now - lastParseTime > AdConfig.configExpireMillis;
    }

    /**
     * Returns null when the config is expired or when parsing yields null or no entries. Otherwise
     * it returns a new list that may be empty after filtering, though the admob step below can add
     * an entry back.
     */
    public static List<AdEntry> loadBannerNetworks() {
        List<AdEntry> networks = null;
        // Once the configuration has aged past configExpireMillis, callers get null rather than
        // an empty list.
        if (isConfigExpired()) {
            return null;
        }
        Map<String, String> bannerMap = fetchBannerControl();
        // parseBannerNetworks can set bannerAdmobIndex and bannerAdmobList as a side effect, and
        // the admob step below reads both, so parsing must come first.
        List<AdEntry> bannerNetworks = parseBannerNetworks(bannerMap);
        if (bannerNetworks != null && bannerNetworks.size() != 0) {
            networks = new ArrayList<>();
            for (AdEntry network : bannerNetworks) {
                // Entries are kept only when their name passes the banner allow check. Control
                // order is preserved.
                if (network != null && !TextUtils.isEmpty(network.name) && AdUtils.isBannerAllowed(network.name)) {
                    networks.add(network);
                }
            }
            // An index of -1 means no admob_list has been applied yet. The index is clamped to the
            // last list element, so index 5 with a three-element list reads element 2. Every admob
            // entry found gets its priority from the list, replacing the control map's value, and
            // any exception while indexing or parsing leaves 0.
            if (AdConfig.bannerAdmobIndex != -1) {
                int admobIndex = AdConfig.bannerAdmobIndex <= AdConfig.bannerAdmobList.length - 1 ? AdConfig.bannerAdmobIndex : AdConfig.bannerAdmobList.length - 1;
                boolean foundAdmob = false;
                for (AdEntry network : networks) {
                    if (network != null && !TextUtils.isEmpty(network.name) && network.name.equalsIgnoreCase("admob")) {
                        foundAdmob = true;
                        try {
                            network.priority = Integer.parseInt(AdConfig.bannerAdmobList[admobIndex]);
                        } catch (Exception e) {
                            network.priority = 0;
                        }
                    }
                }
                // Without an admob entry, one is appended at the end, so admob takes part even
                // when the control map lacked it, gave it priority -1, or the allow check dropped
                // it.
                if (!foundAdmob) {
                    AdEntry adEntry = new AdEntry();
                    adEntry.name = "admob";
                    // As in the loop above, a non-numeric list element gives priority 0.
                    try {
                        adEntry.priority = Integer.parseInt(AdConfig.bannerAdmobList[admobIndex]);
                    } catch (Exception e) {
                        adEntry.priority = 0;
                    }
                    networks.add(adEntry);
                }
            }
            // Each excluded name is matched case-insensitively against every entry, including an
            // admob entry appended just above.
            if (AdConfig.removeExcluded) {
                for (int i = 0; i < AdConfig.excludedNetworks.length; i++) {
                    String excludedNetwork = AdConfig.excludedNetworks[i];
                    for (int j = 0; j < networks.size(); j++) {
                        AdEntry network = networks.get(j);
                        if (network != null && !TextUtils.isEmpty(network.name) && network.name.equalsIgnoreCase(excludedNetwork)) {
                            networks.remove(j);
                            // Stepping back after a removal makes the loop recheck the element
                            // that shifted into slot j; without it, an adjacent match would be
                            // skipped.
                            j--;
                        }
                    }
                }
            }
        }
        return networks;
    }

    /**
     * Returns null, not an empty list, when the map is null or empty, or when exe is missing or is
     * not on, true or 1 in any letter case. A map that passes with none of admob, facebook or fbn
     * set gives an empty list.
     */
    private static List<AdEntry> parseBannerNetworks(Map<String, String> control) {
        List<AdEntry> entries = new ArrayList<>();
        if (control == null || control.size() <= 0) {
            return null;
        }
        if (TextUtils.isEmpty(control.get("exe"))
                || !(control.get("exe").equalsIgnoreCase("on") || control.get("exe").equalsIgnoreCase("true")
                || control.get("exe").equalsIgnoreCase("1"))) {
            return null;
        }
        // autoEnabled changes only when the auto key is present; an absent key leaves the earlier
        // value in place.
        if (!TextUtils.isEmpty(control.get("auto"))) {
            AdConfig.autoEnabled = control.get("auto").equalsIgnoreCase("on") || control.get("auto").equalsIgnoreCase("true") || control.get("auto").equalsIgnoreCase("1");
        }
        // The list replaces the stored one on each parse, but the index only moves from -1 to 0,
        // so an index already set is kept and later clamped by loadBannerNetworks.
        if (!TextUtils.isEmpty(control.get("admob_list"))) {
            if (AdConfig.bannerAdmobIndex == -1) {
                AdConfig.bannerAdmobIndex = 0;
            }
            AdConfig.bannerAdmobList = control.get("admob_list").split(",");
        }
        // Entries come out in the fixed order admob, facebook, fbn, whatever the map's order. A
        // priority of exactly -1 drops that network, while other values, 0 included, keep it.
        if (!TextUtils.isEmpty(control.get("admob"))) {
            AdEntry adEntry = new AdEntry();
            adEntry.name = "admob";
            if (!TextUtils.isEmpty(control.get("admob"))) {
                adEntry.priority = Integer.parseInt(control.get("admob"));
            } else {
                adEntry.priority = 0;
            }
            if (adEntry.priority != -1) {
                entries.add(adEntry);
            }
        }
        if (!TextUtils.isEmpty(control.get("facebook"))) {
            AdEntry adEntry = new AdEntry();
            adEntry.name = "facebook";
            if (!TextUtils.isEmpty(control.get("facebook"))) {
                adEntry.priority = Integer.parseInt(control.get("facebook"));
            } else {
                adEntry.priority = 0;
            }
            if (adEntry.priority != -1) {
                entries.add(adEntry);
            }
        }
        if (!TextUtils.isEmpty(control.get("fbn"))) {
            AdEntry adEntry = new AdEntry();
            adEntry.name = "fbn";
            if (!TextUtils.isEmpty(control.get("fbn"))) {
                adEntry.priority = Integer.parseInt(control.get("fbn"));
            } else {
                adEntry.priority = 0;
            }
            if (adEntry.priority != -1) {
                entries.add(adEntry);
            }
        }
        return entries;
    }

    /**
     * adSource 0 always uses the global banner map, and 2 uses the China map whenever the region
     * check reports China. Any other value uses the China map only when the region is China and
     * not overseas.
     */
    public static Map<String, String> fetchBannerControl() {
        if (AdConfig.adSource.equalsIgnoreCase("0")) {
            return AdUtils.getControlMap(GameApplication.getInstance(), "banner_ctrl");
        } else if (AdConfig.adSource.equalsIgnoreCase("2")) {
            if (RegionChecker.getInstance().isChinaRegion()) {
                return AdUtils.getControlMap(GameApplication.getInstance(), "cn_b_ctrl");
            } else {
                return AdUtils.getControlMap(GameApplication.getInstance(), "banner_ctrl");
            }
        } else {
            if (!RegionChecker.getInstance().isOverseasRegion()) {
                if (RegionChecker.getInstance().isChinaRegion()) {
                    //load cn banner
                    return AdUtils.getControlMap(GameApplication.getInstance(), "cn_b_ctrl");
                } else {
                    //load global banner
                    return AdUtils.getControlMap(GameApplication.getInstance(), "banner_ctrl");
                }
            } else {
                //load global banner
                return AdUtils.getControlMap(GameApplication.getInstance(), "banner_ctrl");
            }
        }
    }


    /**
     * Follows the same flow as loadBannerNetworks, but with the ngs control map, the ngs allow
     * check and the ngs admob list and index. There is no excluded-network step here.
     */
    public static List<AdEntry> loadNgsNetworks() {
        List<AdEntry> networks = null;
        if (isConfigExpired()) {
            return null;
        }
        Map<String, String> ngsMap = fetchNgsControl();
        List<AdEntry> ngsNetworks = parseNgsNetworks(ngsMap);
        if (ngsNetworks != null && ngsNetworks.size() != 0) {
            networks = new ArrayList<>();
            for (AdEntry network : ngsNetworks) {
                if (network != null && !TextUtils.isEmpty(network.name) && AdUtils.isNgsAllowed(network.name)) {
                    networks.add(network);
                }
            }
            // Clamping and replacement work as in the banner case: index 1 with a one-element list
            // reads element 0.
            if (AdConfig.ngsAdmobIndex != -1) {
                int admobIndex = AdConfig.ngsAdmobIndex <= AdConfig.ngsAdmobList.length - 1 ? AdConfig.ngsAdmobIndex : AdConfig.ngsAdmobList.length - 1;
                boolean foundAdmob = false;
                for (AdEntry network : networks) {
                    if (network != null && !TextUtils.isEmpty(network.name) && network.name.equalsIgnoreCase("admob")) {
                        foundAdmob = true;
                        try {
                            network.priority = Integer.parseInt(AdConfig.ngsAdmobList[admobIndex]);
                        } catch (Exception e) {
                            network.priority = 0;
                        }
                    }
                }
                if (!foundAdmob) {
                    AdEntry adEntry = new AdEntry();
                    adEntry.name = "admob";
                    try {
                        adEntry.priority = Integer.parseInt(AdConfig.ngsAdmobList[admobIndex]);
                    } catch (Exception e) {
                        adEntry.priority = 0;
                    }
                    networks.add(adEntry);
                }
            }
        }
        return networks;
    }

    /**
     * Follows the same rules as parseBannerNetworks, except that no auto key is read, so ngs
     * parsing never changes autoEnabled.
     */
    private static List<AdEntry> parseNgsNetworks(Map<String, String> control) {
        List<AdEntry> entries = new ArrayList<>();
        if (control == null || control.size() <= 0) {
            return null;
        }
        if (TextUtils.isEmpty(control.get("exe"))
                || !(control.get("exe").equalsIgnoreCase("on") || control.get("exe").equalsIgnoreCase("true")
                || control.get("exe").equalsIgnoreCase("1"))) {
            return null;
        }
        if (!TextUtils.isEmpty(control.get("admob_list"))) {
            if (AdConfig.ngsAdmobIndex == -1) {
                AdConfig.ngsAdmobIndex = 0;
            }
            AdConfig.ngsAdmobList = control.get("admob_list").split(",");
        }
        if (!TextUtils.isEmpty(control.get("admob"))) {
            AdEntry adEntry = new AdEntry();
            adEntry.name = "admob";
            if (!TextUtils.isEmpty(control.get("admob"))) {
                adEntry.priority = Integer.parseInt(control.get("admob"));
            } else {
                adEntry.priority = 0;
            }
            if (adEntry.priority != -1) {
                entries.add(adEntry);
            }
        }
        if (!TextUtils.isEmpty(control.get("facebook"))) {
            AdEntry adEntry = new AdEntry();
            adEntry.name = "facebook";
            if (!TextUtils.isEmpty(control.get("facebook"))) {
                adEntry.priority = Integer.parseInt(control.get("facebook"));
            } else {
                adEntry.priority = 0;
            }
            if (adEntry.priority != -1) {
                entries.add(adEntry);
            }
        }
        if (!TextUtils.isEmpty(control.get("fbn"))) {
            AdEntry adEntry = new AdEntry();
            adEntry.name = "fbn";
            if (!TextUtils.isEmpty(control.get("fbn"))) {
                adEntry.priority = Integer.parseInt(control.get("fbn"));
            } else {
                adEntry.priority = 0;
            }
            if (adEntry.priority != -1) {
                entries.add(adEntry);
            }
        }
        return entries;
    }

    /**
     * The region choice mirrors fetchBannerControl, selecting between ngs_ctrl and cn_ngs_ctrl.
     */
    public static Map<String, String> fetchNgsControl() {
        if (AdConfig.adSource.equalsIgnoreCase("0")) {
            return AdUtils.getControlMap(GameApplication.getInstance(), "ngs_ctrl");
        } else if (AdConfig.adSource.equalsIgnoreCase("2")) {
            if (RegionChecker.getInstance().isChinaRegion()) {
                return AdUtils.getControlMap(GameApplication.getInstance(), "cn_ngs_ctrl");
            } else {
                return AdUtils.getControlMap(GameApplication.getInstance(), "ngs_ctrl");
            }
        } else {
            if (!RegionChecker.getInstance().isOverseasRegion()) {
                if (RegionChecker.getInstance().isChinaRegion()) {
                    return AdUtils.getControlMap(GameApplication.getInstance(), "cn_ngs_ctrl");
                } else {
                    return AdUtils.getControlMap(GameApplication.getInstance(), "ngs_ctrl");
                }
            } else {
                return AdUtils.getControlMap(GameApplication.getInstance(), "ngs_ctrl");
            }
        }
    }

    /**
     * Besides the expiry check, native needs plugin version 11 or later and a screen width and
     * height of at least 320 each, as reported by AdSize. Failing either check logs and returns
     * null, and native has no admob list step and no exclusion step.
     */
    public static List<AdEntry> loadNativeNetworks() {
        List<AdEntry> networks = null;
        if (isConfigExpired()) {
            return null;
        }
        if (GameApplication.getInstance().getConfiguration().getPluginVersion() < 11) {
            AdLog.log("Init Failed: Client Device Plugins Version is :" + GameApplication.getInstance().getConfiguration().getPluginVersion() + "!!!", "NativeAD");
            return null;
        }
        if (AdSize.getScreenWidth() < 320 || AdSize.getScreenHeight() < 320) {
            AdLog.log("Init Failed: Small Screen !!", "NativeAD");
            return null;
        }
        Map<String, String> nativeMap = fetchNativeControl();
        List<AdEntry> nativeNetworks = parseNativeNetworks(nativeMap);
        if (nativeNetworks != null && nativeNetworks.size() != 0) {
            networks = new ArrayList<>();
            for (AdEntry network : nativeNetworks) {
                if (network != null && !TextUtils.isEmpty(network.name) && AdUtils.isNativeAllowed(network.name)) {
                    networks.add(network);
                }
            }
        }
        return networks;
    }

    /**
     * Only the admob and facebook keys are read here; an fbn key is ignored.
     */
    private static List<AdEntry> parseNativeNetworks(Map<String, String> control) {
        List<AdEntry> entries = new ArrayList<>();
        if (control == null || control.size() <= 0) {
            return null;
        }
        if (TextUtils.isEmpty(control.get("exe"))
                || !(control.get("exe").equalsIgnoreCase("on") || control.get("exe").equalsIgnoreCase("true")
                || control.get("exe").equalsIgnoreCase("1"))) {
            return null;
        }
        if (!TextUtils.isEmpty(control.get("admob"))) {
            AdEntry adEntry = new AdEntry();
            adEntry.name = "admob";
            if (!TextUtils.isEmpty(control.get("admob"))) {
                adEntry.priority = Integer.parseInt(control.get("admob"));
            } else {
                adEntry.priority = 0;
            }
            if (adEntry.priority != -1) {
                entries.add(adEntry);
            }
        }
        if (!TextUtils.isEmpty(control.get("facebook"))) {
            AdEntry adEntry = new AdEntry();
            adEntry.name = "facebook";
            if (!TextUtils.isEmpty(control.get("facebook"))) {
                adEntry.priority = Integer.parseInt(control.get("facebook"));
            } else {
                adEntry.priority = 0;
            }
            if (adEntry.priority != -1) {
                entries.add(adEntry);
            }
        }
        // withBanner and withNgs are written only after exe passes, so a rejected map leaves the
        // previous values. Each value is passed to parseIntOrDefault with a default of 0.
        AdConfig.nativeWithBanner = AdUtils.parseIntOrDefault(control.get("withBanner"), 0);
        AdConfig.nativeWithNgs = AdUtils.parseIntOrDefault(control.get("withNgs"), 0);
        return entries;
    }

    /**
     * Unlike banner and ngs, native reads a single map regardless of ad source or region.
     */
    public static Map<String, String> fetchNativeControl() {
        return AdUtils.getControlMap(GameApplication.getInstance(), "native_ctrl");
    }

    /**
     * Picks one network's name at random, weighted by priority. Returns null for a null or empty
     * list.
     */
    public static String pickWeightedNetwork(List<AdEntry> networks) {
        if (networks == null || networks.size() == 0) {
            return null;
        }
        // cumulative weights; the first entry whose running total reaches the random value wins
        int[] intervals = new int[networks.size()];
        // Example: priorities 3, 5 and 2 give running totals 3, 8 and 10, and a random value of 4
        // first meets 8 and picks the second entry. A zero-priority entry shares the previous
        // total, so with priorities 3 and 0 the second entry can never be picked.
        int totalWeight = 0;
        for (int i = 0; i < networks.size(); i++) {
            totalWeight += networks.get(i).priority;
            intervals[i] = totalWeight;
        }
        // With a total of 0 the draw is skipped and random is 0, so for all-zero priorities the
        // first entry is chosen.
        int random = totalWeight == 0 ? 0 : AdMath.nextRandom(totalWeight);
        for (int i = 0; i < intervals.length; i++) {
            if (intervals[i] >= random) {
                AdEntry entry = networks.get(i);
                return entry.name;
            }
        }
        // Reached only when the value from AdMath.nextRandom is above every running total.
        return null;
    }

    /**
     * Writes name=priority pairs, each followed by a comma, under the given tag, skipping null
     * entries. Nothing is logged when logging is off or the list is null, and an exception while
     * building the text is printed rather than thrown.
     */
    public static void logNetworkList(List<AdEntry> networks, String tag) {
        if (!AdLog.isEnabled()) {
            return;
        }
        if (networks == null) {
            return;
        }
        try {
            String result = "";
            for (AdEntry entry : networks) {
                if (entry != null) {
                    result += entry.name + "=" + entry.priority + ",";
                }
            }
            AdLog.log(result, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void markNgsShowing() {
        ngsShowing = true;
    }

    public static boolean isNgsShowing() {
        return ngsShowing;
    }

    public static void clearNgsShowing() {
        ngsShowing = false;
    }
}
