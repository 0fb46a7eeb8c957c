/*
 * Builds a handler on the Robolectric application and seeds the sample data. It then accepts one
 * waiting friend and spends one coupon, and prints the friend, cafe and coupon listings so the
 * resulting text can be read.
 */
package com.example.databasehandlerlibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example, run by "mvn -q test -Dtest=DatabaseHandlerExample" under Robolectric:
 * what an app does with the library, printed.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerExample {

    @Test
    public void run() {
        DatabaseHandler handler = new DatabaseHandler(RuntimeEnvironment.getApplication());
        handler.CreateDataBase();

        // carol (id 4) waits to be a friend; the geek cafe's coupon 2 is unused.
        handler.AuthenticateFriend(4);
        handler.UseCoupon(2);

        // Each listing is one string of brace-wrapped records run together without separators.
        System.out.println("friends: " + handler.getFriends());
        System.out.println("cafes of the owner: " + handler.getCafes(1));
        System.out.println("coupons of cafe 1: " + handler.getCoupons(1));
    }
}
