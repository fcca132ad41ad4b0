/*
 * Runs a game session against a test server to check the cosmetics screen and the cosmetics drawn
 * on a player. Each test sets the canned REST reply with setRest before the click that fetches it.
 * It then waits with a timeout for screen text, a recorded request or the render list. The owned
 * helper builds the one-cape list, and its equipped flag decides which label the reloaded screen
 * shows.
 */
package com.valranix.ranked;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.valranix.ranked.GameSession.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Cosmetics (issue 11): the cosmetics screen, and cape, wings and crown drawn on players. */
class CosmeticsTest {

    /**
     * Render line for the player's own skin; it is always the first line of the rendered output.
     */
    private static final String SKIN = "entity_translucent(minecraft:textures/entity/player/wide/steve.png)";

    @TempDir
    Path gameDir;

    @Test
    void clickingARowEquipsThenUnequipsAndTheScreenReloads() throws Exception {
        try (GameSession game = GameSession.signedIn(gameDir)) {
            game.server.setRest("GET /api/me/cosmetics", owned(false));
            game.run("click Cosmetics");
            // The row joins name, season label and rank, so rank 3 shows as "#3".
            assertTrue(game.awaitScreen("Click to equip", 5000).contains("Cape  -  Season 2  -  #3"));

            // The reply changes before the click because the screen reloads after equipping and
            // must then see the cape as equipped.
            game.server.setRest("GET /api/me/cosmetics", owned(true));
            game.run("clickat 300 75");
            assertNotNull(game.server.awaitRequest("POST /api/me/cosmetics/gold/equip", 5000));
            assertTrue(game.awaitScreen("Equipped", 5000).contains("Equipped"));

            game.server.setRest("GET /api/me/cosmetics", owned(false));
            // Same point clicked again; since the row is now equipped, the click unequips.
            game.run("clickat 300 75");
            // Unequip names the slot type in its body, not the cosmetic id.
            assertEquals("CAPE", game.server.awaitRequest("POST /api/me/cosmetics/unequip", 5000)
                    .getAsJsonObject("body").get("type").getAsString());
            assertTrue(game.awaitScreen("Click to equip", 5000).contains("Gold Cape"));
        }
    }

    @Test
    void screenTellsNotSignedInLoadFailureAndNothingOwned() throws Exception {
        try (GameSession game = GameSession.start(gameDir, "0")) {
            game.run("click Accept");
            game.run("click Cosmetics");
            assertTrue(game.awaitScreen("Not signed in", 5000).contains("Not signed in to the server"));
        }
        try (GameSession game = GameSession.signedIn(gameDir)) {
            // The $status and $body keys make the server answer 500 with that error body.
            game.server.setRest("GET /api/me/cosmetics", json("{\"$status\": 500, \"$body\": {\"error\": \"down\"}}"));
            game.run("click Cosmetics");
            assertTrue(game.awaitScreen("Could not load", 5000).contains("Could not load your cosmetics."));
            game.run("click Back");
            game.server.setRest("GET /api/me/cosmetics", json("{\"owned\": []}"));
            game.run("click Cosmetics");
            assertTrue(game.awaitScreen("own any", 5000).contains("You don't own any cosmetics yet."));
        }
    }

    @Test
    void playerWithCosmeticsGetsCapeWingsAndCrownAndAfterLogOutOneWithoutGetsNone() throws Exception {
        Path picture = gameDir.resolve("gold.png");
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", picture.toFile());
        try (GameSession game = GameSession.signedIn(gameDir)) {
            game.server.setRest("GET /api/players/*/cosmetics", json("{\"equipped\": [{\"id\": \"gold\", \"type\": \"CAPE\","
                    + " \"hasPicture\": true}, {\"id\": \"w\", \"type\": \"WINGS\"}, {\"id\": \"c\", \"type\": \"CROWN\"}]}"));
            game.server.setRest("GET /api/cosmetics/gold/texture", json("{\"$file\": \"" + picture.toAbsolutePath() + "\"}"));
            game.run("click Training");
            String drawn = game.await("rendered", "cape", 5000);
            // Expected draw order: skin, the cape texture named by its id, the elytra texture for
            // wings, then a gold ingot item for the crown.
            assertEquals(SKIN + "\nentity_solid(lwranked:cosmetics/cape/gold)\narmor_cutout_no_cull(minecraft:textures/entity/elytra.png)"
                    + "\nitem(minecraft:gold_ingot)", drawn);

            game.run("die");
            game.awaitScreen("TrainingRunOverScreen", 5000);
            game.run("click Back to Menu");
            game.server.setRest("GET /api/players/*/cosmetics", json("{\"equipped\": [{\"id\": \"plain\", \"type\": \"CAPE\"}]}"));
            game.run("click Training");
            // Waiting for this request ensures the new list was fetched before the render check.
            assertNotNull(game.server.awaitRequest("GET /api/players/" + GameSession.UUID + "/cosmetics", 5000));
            game.run("wait 500");
            // The cape in this list lacks hasPicture, so only the skin is drawn.
            assertEquals(SKIN, game.run("rendered"), "no cosmetics, and a cape without a picture is not drawn");
        }
    }

    private static JsonObject owned(boolean equipped) {
        return json("{\"owned\": [{\"id\": \"gold\", \"name\": \"Gold Cape\", \"type\": \"CAPE\", \"season\": {\"label\":"
                + " \"Season 2\"}, \"rank\": 3, \"equipped\": " + equipped + "}]}");
    }
}
