/*
 * Checks that GetRouteInteractor builds each session's route from the points kept in AWS. Points
 * for s1 and s2 are put interleaved, and then routes are asked for s1 and the untracked s3. With
 * trampoline schedulers for both scheduler arguments, everything is delivered inside execute, so
 * the list can be checked right after. s1 comes back in the order its points were put, s2 is left
 * out, s3 gets an empty route, and completion follows.
 */
package com.solrafen.snappii.ui.view.advanced.map;

import static org.junit.Assert.assertEquals;

import com.solrafen.snappii.network.amazon.AwsWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

/** LISTMAP-17: routes per session come from the points kept in AWS, in the order put. */
@RunWith(RobolectricTestRunner.class)
public class GetRouteInteractorTest {

    @Test
    public void eachSessionGetsItsOwnRouteAndAnUntrackedOneIsEmpty() throws Exception {
        AwsWrapper.putPoint("crew_positions", "s1", 40.0, -74.0);
        AwsWrapper.putPoint("crew_positions", "s2", 41.0, -75.0);
        // The s2 point between s1's two points shows that points are grouped by session, not just
        // listed in arrival order.
        AwsWrapper.putPoint("crew_positions", "s1", 40.5, -74.5);
        List<String> got = new ArrayList<>();
        new GetRouteInteractor(Schedulers.trampoline(), Schedulers.trampoline()).execute(
                new RouteRequest("crew_positions", Arrays.asList("s1", "s3")),
                new DisposableSubscriber<RouteResponse>() {
                    @Override public void onNext(RouteResponse response) {
                        got.add(response.getSessionId() + Arrays.toString(response.getRoute()));
                    }
                    @Override public void onError(Throwable t) { got.add(t.toString()); }
                    @Override public void onComplete() { got.add("done"); }
                });
        // Each entry is the session id followed by Arrays.toString of its LatLng route, so an
        // empty route reads "[]".
        assertEquals(Arrays.asList("s1[lat/lng: (40.0,-74.0), lat/lng: (40.5,-74.5)]", "s3[]", "done"), got);
    }
}
