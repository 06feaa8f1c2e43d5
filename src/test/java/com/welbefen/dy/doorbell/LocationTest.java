package com.welbefen.dy.doorbell;

import static org.junit.Assert.*;

import android.content.Intent;

import com.baidu.location.LocationClient;

import org.junit.Test;

import standin.backend.BackendServer;

/** Location upload: after the login the location stand-in's fix goes to the server. */
public class LocationTest extends BackendTestCase {

    @Test
    public void loginUploadsTheFirstFix() throws Exception {
        System.setProperty(LocationClient.LOCATION_PROPERTY, "31.2304,121.4737,上海市");
        try {
            String dyId = HomeTest.newUser("loc").getString("account");
            HomeTest.startApp(new Intent());
            BackendServer.Acc acc = backend.account(dyId);
            waitFor(() -> acc.lat != null);
            assertEquals(31.2304, acc.lat, 1e-9);
            assertEquals(121.4737, acc.lng, 1e-9);
        } finally {
            System.clearProperty(LocationClient.LOCATION_PROPERTY);
        }
    }
}
