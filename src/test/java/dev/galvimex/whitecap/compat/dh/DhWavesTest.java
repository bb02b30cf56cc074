/*
 * Checks that Distant Horizons' LOD terrain program takes Whitecap's far-wave uniform. seaFar
 * writes a client config, reloads it, builds the program and fills its uniforms, then reads
 * whitecap_SeaFar back through OpenGL. The test restores the shared client config afterwards.
 */
package dev.galvimex.whitecap.compat.dh;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.common.render.openGl.terrain.GlDhTerrainShaderProgram;
import com.seibel.distanthorizons.common.render.openGl.terrain.GlDhTerrainShaderProgram_neoforge;

import dev.galvimex.whitecap.TestGame;
import dev.galvimex.whitecap.WhitecapConfig;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL20;

/** J21: Distant Horizons' LOD terrain program, built from its shader files, takes Whitecap's far waves. */
class DhWavesTest {
    /** DH builds its terrain program under the given client config and fills its uniforms: whitecap_SeaFar's location on it. */
    private static int seaFar(String config, float[] value) throws Exception {
        TestGame.config("whitecap.json", config);
        WhitecapConfig.reload();
        // Building the program compiles DH's shader files under the config just reloaded, so the
        // reload must come first.
        GlDhTerrainShaderProgram program = new GlDhTerrainShaderProgram_neoforge();
        program.fillUniformData(new DhApiRenderParam());
        // glGetUniformLocation gives -1 when the program has no active uniform of that name, so
        // the location alone tells an unpatched program apart, and value is then left untouched.
        int location = GL20.glGetUniformLocation(program.id, "whitecap_SeaFar");
        if (location >= 0) GL20.glGetUniformfv(program.id, location, value);
        return location;
    }

    @Test
    void theFarWavesFollowTheirRangeAndWithThemOffTheProgramIsLeftUnpatched() throws Exception {
        try {
            float[] value = new float[4];
            assertTrue(seaFar("{\"configVersion\": 2, \"distantWaveRange\": 400}", value) >= 0);
            // With distantWaveRange 400 the uniform reads on, a fade from 300 to 400, and 63 as
            // its last component.
            assertArrayEquals(new float[] {1f, 300f, 400f, 63f}, value, "far waves on, fading from 300 to 400");
            // With distantWaves off the program is built unpatched, so the location is -1 and
            // value keeps the numbers from the call before.
            assertEquals(-1, seaFar("{\"configVersion\": 2, \"distantWaves\": false}", value), "no patch, no whitecap_SeaFar");
        } finally {
            TestGame.config("whitecap.json", TestGame.CLIENT_CONFIG);
            WhitecapConfig.reload();
        }
    }
}
