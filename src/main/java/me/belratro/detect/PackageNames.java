/*
 * Three public static arrays of fixed package-name strings, with no logic of their own. The final
 * modifier fixes only the array references, so callers can still reassign individual elements.
 */
package me.belratro.detect;

public final class PackageNames {
    public static final String[]
            knownPackages = new String[]{
            "me.belratro", "me.vkmv2", "me.vkmv3", "me.dev.m3", "me.dev.m4", "me.dev.m5",
            "me.dev.m6", "m.d.m1", "m.d.m", "m.d.n", "me.app.v1", "me.app.v2", "me.app.v3", "me.mv.b1", "me.mv.b3",
            "me.vm.b7", "me.vm.b17", "me.am.a7", "com.lucinoa.n16", "com.glycian.mv", "com.sightby.um", "com.cearned",
            "me.mv.i1", "com.altrail", "com.becomt", "com.anarcey.adherfo", "com.luckit.adero"
    },
            appDotPackages = new String[]{
                    "com.appdot", "com.prograd"
            },
            otherPackages = new String[]{
                    "me.kreker.mv", "me.kreker.mv1", "me.kreker.mvs", "com.vkmvmusic"
            };
}
