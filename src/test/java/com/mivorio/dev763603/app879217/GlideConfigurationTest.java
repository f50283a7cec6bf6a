/*
 * Checks under Robolectric that Glide's manifest parser, run on the test application, yields a
 * module that is a GlideConfiguration, so the app's Glide setup is declared in the manifest.
 */
package com.mivorio.dev763603.app879217;

import static org.junit.Assert.assertTrue;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideFindsTheModuleInTheManifest() {
        boolean found = false;
        for (GlideModule module : new ManifestParser(RuntimeEnvironment.getApplication()).parse()) {
            // The OR keeps found true once any module matches; later modules cannot reset it.
            found |= module instanceof GlideConfiguration;
        }
        assertTrue(found);
    }
}
