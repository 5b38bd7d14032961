/*
 * Starts one GeoService on a free loopback port before all tests and points the services at it
 * through the google.api.url system property. Every request in the tests resolves its endpoint
 * from that property, so it must be set before the first test and is cleared, with the service
 * closed, after the last. The tests share the service and need no order among themselves.
 */
package smpo.common.google;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import smpo.common.exceptions.ResponseErrorException;
import smpo.common.google.directions.DirectionsRequest;
import smpo.common.google.directions.DirectionsResult;
import smpo.common.google.directions.DirectionsService;
import smpo.common.google.directions.DirectionsStatus;
import smpo.common.google.geocoder.GeocoderRequest;
import smpo.common.google.geocoder.GeocoderService;
import smpo.common.google.timezone.TimeZoneRequest;
import smpo.common.google.timezone.TimeZoneResult;
import smpo.common.google.timezone.TimeZoneService;
import smpo.common.google.timezone.TimeZoneStatus;
import smpo.common.primitives.Address;
import smpo.common.primitives.Location;
import smpo.common.primitives.Tz;
import stubs.geoservice.GeoService;

/** Geocoding and time zones through the web-service stand-in, reached through google.api.url. */
@Timeout(20)
class GeoServicesTest {

    private static GeoService service;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the service pick a free port, which getPort reports.
        service = new GeoService(0);
        System.setProperty("google.api.url", "http://127.0.0.1:" + service.getPort());
    }

    @AfterAll
    static void stop() {
        // Cleared first so the property does not outlive the service.
        System.clearProperty("google.api.url");
        service.close();
    }

    @Test
    void geocodesAnAddressAndReadsItsTimeZone() throws Exception {
        Address a = new Address();
        a.setCountry("Россия");
        a.setCity("Новосибирск");
        a.setStreet("Красный проспект");
        a.setHouse("1");
        // formalize turns the address fields into coordinates; a tolerance of 1e-4 degrees is
        // about 11 m of latitude.
        Location loc = a.formalize();
        assertEquals(55.0084, loc.getLatitude(), 1e-4);
        assertEquals(82.9357, loc.getLongitude(), 1e-4);

        // the zone of an address, and of a point found the other way round
        assertEquals("Etc/GMT-7", Tz.getTimeZone(a.toString()));
        assertEquals("Etc/GMT-2", Tz.getTimeZone(new Location(54.72, 20.50)));

        // The timestamp picks which offsets apply. Both offsets are in seconds and add up to the
        // total, here 3 * 3600 = 10800.
        TimeZoneResult tz = new TimeZoneService(new TimeZoneRequest()
                .location(new Location(59.94, 30.31)).timestamp(new Timestamp(1_700_000_000_000L))).request();
        assertEquals(TimeZoneStatus.OK, tz.getStatus());
        assertEquals("Europe/Moscow", tz.getTimeZoneId());
        assertEquals(3 * 3600, tz.getRawOffset() + tz.getDstOffset());
    }

    @Test
    void findsARouteByRoad() throws Exception {
        // Origin and destination are given as coordinates. The first leg of the first route
        // carries the distance in metres and the duration.
        DirectionsResult r = new DirectionsService(new DirectionsRequest()
                .origin(new Location(55.7558, 37.6173)).destination(new Location(59.9386, 30.3141))).request();
        assertEquals(DirectionsStatus.OK, r.getStatus());
        long metres = r.getRoutes().get(0).getLegs().get(0).getDistance().getValue();
        // about 634 km in a straight line
        assertTrue(metres > 634_000 && metres < 1_000_000, "metres " + metres);
        assertTrue(r.getRoutes().get(0).getLegs().get(0).getDuration().getValue() > 0);
    }

    @Test
    void anUnknownAddressIsAnError() throws Exception {
        // The same unfound address makes the geocoder request throw ResponseErrorException, while
        // Tz.getTimeZone reports it as an empty string.
        assertThrows(ResponseErrorException.class,
                () -> new GeocoderService(new GeocoderRequest().address("Нигдешний переулок")).request());
        assertEquals("", Tz.getTimeZone("Нигдешний переулок"));
    }
}
