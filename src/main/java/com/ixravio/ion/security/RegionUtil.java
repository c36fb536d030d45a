/*
 * Builds lists of environment/region pairs, where true marks the current environment and false the
 * future one, from maps of environment URLs keyed by region id. loadSupportedRegions takes every
 * current key but only key "1" of the future map. filterRegionByFoundRegions reads the same two
 * maps from the build settings and keeps only pairs present in a given list, or all of them when
 * that list is null or empty. The order of results follows the maps' key iteration.
 */
package com.ixravio.ion.security;

import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RegionUtil {
    private static final String TAG = RegionUtil.class.getSimpleName();

    public static class EnvRegionItem {
        public final boolean environment;
        public final String regionId;

        public EnvRegionItem(boolean environment, String regionId) {
            this.environment = environment;
            this.regionId = regionId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof EnvRegionItem)) return false;
            EnvRegionItem that = (EnvRegionItem) o;
            // Region ids compare without regard to case, and both fields must match.
            return environment == that.environment && regionId.equalsIgnoreCase(that.regionId);
        }

        @Override
        public int hashCode() {
            int result = (environment) ? 10 : 0;
            // regionId must parse as an int, or this throws NumberFormatException; for example
            // (true, "3") hashes to (10 + 3) * 31 = 403.
            result += Integer.parseInt(regionId);
            return result * 31;
        }
    }

    public static ArrayList<EnvRegionItem> loadSupportedRegions(){
        Logger.d(TAG, "loadSupportedRegions");
        ArrayList<EnvRegionItem> envRegions = new ArrayList<>();
        // Get all the supported Regions for the Current and Future environments
        Map<String, String> currentRegions = IonSecurityRequestHelper.getEnvironmentUrls(true);
        // A null or empty map is skipped, which leaves the list empty or holding only the other
        // environment's entries.
        if(currentRegions != null && currentRegions.keySet().size() > 0){
            for(String key : currentRegions.keySet()){
                // add Current environment regions
                envRegions.add(new EnvRegionItem(true, key));
            }
        }
        Map<String, String> futureRegions = IonSecurityRequestHelper.getEnvironmentUrls(false);
        if(futureRegions != null && futureRegions.keySet().size() > 0){
            for(String key : futureRegions.keySet()) {
                // Of the future environment's regions, only id "1" is ever added.
                if(key.equalsIgnoreCase("1")) {
                    // add Future environment regions
                    envRegions.add(new EnvRegionItem(false, key));
                }
            }
        }
        return envRegions;
    }

    public static ArrayList<EnvRegionItem> filterRegionByFoundRegions(List<EnvRegionItem> foundRegions) {
        Logger.d(TAG, "filterRegionByFoundRegions");
        BuildSettings.EnvironmentConfig environmentUrlConfig = IonApplication.getInstance().getBuildSettings().getEnvironments();
        ArrayList<EnvRegionItem> envRegions = new ArrayList<>();
        // Get all the supported Regions for the Current and Future environments
        Map<String, String> currentRegions = environmentUrlConfig.getEnvironmentUrls(true);
        for(String key : currentRegions.keySet()){
            // With a null or empty found list, every current key is added unfiltered.
            if(foundRegions != null && foundRegions.size() > 0){
                // filter Current environment regions by found Regions
                for(EnvRegionItem foundItem : foundRegions){
                    // Example: with current keys "1" and "2" and a found list of (true, "2"), only
                    // (true, "2") is added. A matching pair that appears twice in the found list
                    // is added twice.
                    if(foundItem.environment && foundItem.regionId.equalsIgnoreCase(key)) {
                        envRegions.add(new EnvRegionItem(true, key));
                    }
                }
            } else {
                envRegions.add(new EnvRegionItem(true, key));
            }
        }
        Map<String, String> futureRegions = environmentUrlConfig.getEnvironmentUrls(false);
        for(String key : futureRegions.keySet()) {
            if(key.equalsIgnoreCase("1")) {
                if(foundRegions != null && foundRegions.size() > 0){
                    // filter Future environment regions by found Regions
                    for(EnvRegionItem foundItem : foundRegions) {
                        // Only found pairs flagged false (future) match here, and only against key
                        // "1".
                        if(!foundItem.environment && foundItem.regionId.equalsIgnoreCase(key)) {
                            envRegions.add(new EnvRegionItem(false, key));
                        }
                    }
                } else {
                    envRegions.add(new EnvRegionItem(false, key));
                }
            }
        }
        return envRegions;
    }
}
