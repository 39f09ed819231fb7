package com.privolio.sdk.WEScanner;

import com.privolio.sdk.WESBMSManager.SBMSBeacon;
import com.privolio.sdk.WESBMSManager.SBMSManager;

import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

public class RegionFilter
{
    // Maximum of regions allowed:
    private static int maxRegions = 20;

    // Default UUID:
    private static String weUuid = "A7F98BAB-700C-4F13-A5C6-197CCE1ECE37";

    // Get our UUID:
    public static String getUuid() { return weUuid; }

    // Generate a region list:
    public static List<Region> updateScannedRegions()
    {
        // Build a list of regions UUID (major/minor)
        List<Region> regions = new ArrayList<>();
        // A null or empty list yields exactly one fallback region with major and minor 0, so
        // callers never get an empty list.
        List<SBMSBeacon> subplaces = SBMSManager.getAllSubplaces();

        // If we don't have any subplaces:
        if (subplaces==null || subplaces.size()==0)
        {
            // Add a default region:
            regions.add(createDefaultRegion());

            // And return:
            return regions;
        }

        // Parse our unique major value:
        List<String> majors = new ArrayList<>();
        // Regions are keyed by major only, so subplaces sharing a major collapse into one region,
        // kept in first-seen order.
        for (SBMSBeacon subplace : subplaces)
        {
            String major = Integer.toString(subplace.getIBeaconMajor());
            if (!majors.contains(major))
            {
                majors.add(major);
            }
        }

        // Generate a region group, limiting the size to the number of maximum regions allowed:
        int region_counter = 0;
        for (String major : majors)
        {
            // Only the first maxRegions (20) distinct majors get a region; the rest are dropped.
            if (region_counter<maxRegions)
            {
                // A null minor makes the region match every minor under that major.
                regions.add(new Region("we-beacon-" + major,
                        Identifier.parse(getUuid()),
                        Identifier.parse(major),
                        null));
                region_counter++;
            }
            else
            {
                break;
            }
        }

        // Return list of regions:
        return regions;
    }

    // Default region to scan
    private static Region createDefaultRegion()
    {
        String in_major = "0";
        String in_minor = "0";
        return new Region("we-beacon-" + in_major + "-" + in_minor,
                Identifier.parse(getUuid()),
                Identifier.parse(in_major),
                Identifier.parse(in_minor));
    }
}
