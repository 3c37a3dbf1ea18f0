// Stand-in for Folia's server class: a marker only. It ships in the stand-ins' "folia" jar, not in the main one; with that jar on the class path the plug-in takes the Folia schedulers.
package io.papermc.paper.threadedregions;

public final class RegionizedServer {
    private RegionizedServer() {
    }
}
