package com.solrafen.snappii.ui.view.advanced.map;

import com.google.android.gms.maps.model.LatLng;
import com.solrafen.snappii.network.amazon.AwsWrapper;

import java.util.List;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subscribers.DisposableSubscriber;

/**
 * Loads the geotracking routes of sessions from AWS, one response per session.
 */
public class GetRouteInteractor {

    private final Scheduler subscribeOn;
    private final Scheduler observeOn;
    private final CompositeDisposable disposables = new CompositeDisposable();

    public GetRouteInteractor(Scheduler subscribeOn, Scheduler observeOn) {
        this.subscribeOn = subscribeOn;
        this.observeOn = observeOn;
    }

    public void execute(final RouteRequest request, DisposableSubscriber<RouteResponse> subscriber) {
        disposables.add(Flowable.fromIterable(request.getSessionIds())
                .map(sessionId -> {
                    List<double[]> points = AwsWrapper.getPoints(request.getTableName(), sessionId);
                    LatLng[] route = new LatLng[points.size()];
                    for (int i = 0; i < route.length; i++) {
                        route[i] = new LatLng(points.get(i)[0], points.get(i)[1]);
                    }
                    return new RouteResponse(sessionId, route);
                })
                .subscribeOn(subscribeOn)
                .observeOn(observeOn)
                .subscribeWith(subscriber));
    }

    public void unsubscribe() {
        disposables.clear();
    }
}
