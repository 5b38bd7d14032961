/*
 * Runs a GeoService on an ephemeral local port and points the google.api.url system property at it
 * for the whole class. Geocoding through ApiPostService.postObjects and routing through Router
 * then reach it, and the coordinates and road length checked here are the ones it answers with.
 */
package smpo.server.primitives;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import smpo.common.google.directions.DirectionsStatus;
import smpo.common.primitives.Location;
import smpo.server.api.utils.services.ApiFixture;
import smpo.server.api.utils.services.ApiPostService;
import stubs.geoservice.GeoService;

/**
 * An address is geocoded, and a route from a guard group to an object is computed, through the
 * geocoder/directions web-service stand-in on this machine.
 */
@Timeout(60)
class GeoServicesTest {

    private static GeoService service;

    @BeforeAll
    static void startService() throws Exception {
        // Port 0 lets the service choose a free port, read back with getPort.
        service = new GeoService(0);
        System.setProperty("google.api.url", "http://127.0.0.1:" + service.getPort());
    }

    @AfterAll
    static void stopService() {
        // The property is cleared and the service closed after the class.
        System.clearProperty("google.api.url");
        service.close();
    }

    @Test
    void addressIsGeocodedForTheMap() throws Exception {
        ApiFixture.Response r = new ApiFixture.Response();
        // The path segments objects and map with an address body are expected to answer 201 with
        // lat and lng in the JSON.
        ApiPostService.postObjects(ApiFixture.request("{\"city\":\"Казань\",\"street\":\"Баумана\",\"house\":\"7\"}"),
                r.resp, null, List.of("objects", "map"), null);
        assertEquals(201, r.status(), r.body());
        JsonObject location = r.json();
        // Each coordinate is allowed a tolerance of 1e-4 degrees.
        assertEquals(55.7963, location.get("lat").getAsDouble(), 1e-4);
        assertEquals(49.1088, location.get("lng").getAsDouble(), 1e-4);
    }

    @Test
    void routeIsComputedFromGroupToObject() throws Exception {
        ApiFixture.start();
        GuardObject object = new GuardObject();
        object.setLocation(new Location(55.7963, 49.1088));
        GuardGroup group = new GuardGroup();
        group.setLocation(new Location(55.7558, 37.6173));
        double straight = object.getLocation().distanceFrom(group.getLocation());

        CompletableFuture<Router> done = new CompletableFuture<>();
        // Router reports completion through the callback, which completes the future with the
        // router itself; get bounds the wait to 20 s.
        Router router = new Router(object, group, done::complete);
        assertEquals(router, done.get(20, TimeUnit.SECONDS));

        assertEquals(DirectionsStatus.OK, router.getRoute().getStatus());
        // the road is longer than the straight line, and the duration follows from it
        assertTrue(router.getRouteLength() > straight, router.toString());
        // The expected road is the straight distance times 1.25, rounded, within 1 % of the
        // straight distance; e.g. 700000 straight gives 875000 ± 7000.
        assertEquals(Math.round(straight * 1.25), router.getRouteLength(), straight * 0.01);
        assertTrue(router.getRouteDuration() > 0);
    }
}
