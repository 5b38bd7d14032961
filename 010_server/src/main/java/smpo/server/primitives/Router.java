package smpo.server.primitives;

import java.io.IOException;
import java.util.Locale;

import smpo.common.google.directions.DirectionsRequest;
import smpo.common.google.directions.DirectionsResult;
import smpo.common.google.directions.DirectionsService;
import smpo.common.google.directions.DirectionsStatus;
import smpo.common.interfaces.IGuardGroup;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IReactor;
import smpo.common.interfaces.IRouter;
import smpo.common.toolbox.Log;

/**
 * УПРОЩЕННЫЙ РОУТЕР
 *
 * Считает направления GoogleMaps, напрямую подключаясь к сервису
 **/

class Router implements Comparable<Router>, IRouter {
  private GuardObject object = null;
  private GuardGroup group = null;
  private DirectionsResult route = null;
  private volatile long routeLength = 0L;
  private volatile long routeDuration = 0L;
  private final Object locker = new Object();
  private volatile DirectionsStatus status = DirectionsStatus.ZERO_RESULTS;
  private IReactor reactor = null;

  public Router(GuardObject obj, GuardGroup grp, final IReactor<Router> r) {
    group = grp;
    object = obj;
    reactor = r;
    double distance = object.getLocation().distanceFrom(grp.getLocation());
    routeLength = (long) distance;
    // Straight-line estimate at 40 km/h, in seconds: 10000 m is 10 km, 10 / 40 = 0.25 h, and 0.25
    // × 3600 gives 900 s.
    routeDuration = (long) ((distance / 1000.0) / 40 * 60 * 60);
    // The route is fetched on its own thread, so the constructor returns at once and the getters
    // give straight-line values until a request succeeds.
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          refreshRoute(reactor);
        } catch (IOException ex) {
          Log.log("server", "router").warn(ex, ex);
        }
      }
    });
    t.setName("Router");
    t.start();
  }

  @Override
  public int compareTo(Router o) {
    return (int) (routeDuration - o.routeDuration);
  }

  /**
   * Возвращает охранную группу, на которую рассчитан маршрут.
   * <br><br>Внимание: если в охранной группе изменятся координаты, нужно принудительно обновить маршрут вызовом метода refreshRoute()
   */
  public IGuardGroup getGroup() {
    return group;
  }

  /**
   * Отдaёт информационный объект маршрута
   * @return объект маршрута
   */
  public DirectionsResult getRoute() {
    return route;
  }

  /**
   * Длина маршрута в метрах. Если не удалось рассчитать или маршрут не обновлялся, вернется значение по прямой.
   *
   * @return длина в метрах
   */
  public double getRouteLength() {
    return routeLength;
  }

  /**
   * Длительность прохождения маршрута при средних условиях в секундах. Если не удалось рассчитать или маршрут не обновлялся, вернется длительность для прямой при скорости 40 км/ч.
   *
   * @return длительность в секундах
   */
  public long getRouteDuration() {
    return routeDuration;
  }

  /**
   * Текстовое описание маршрута
   */
  @Override
  public String toString() {
    // Splits seconds into whole hours and the remaining minutes, so 5400 s prints as " 1 ч 30
    // мин". Locale.US keeps a dot as the decimal separator.
    return String.format(Locale.US, "%2d ч %2d мин (%.3f км)", routeDuration / 60 / 60, routeDuration / 60 - (routeDuration / 60 / 60) * 60, routeLength / 1000.0);
  }

  public DirectionsStatus getStatus() {
    return status;
  }

  public void refreshRoute() throws IOException {
    refreshRoute(reactor);
  }

  public void refreshRoute(IReactor reactor) throws IOException {
    try {
      route = new DirectionsService(new DirectionsRequest().origin(group.getLocation()).destination(object.getLocation())).request();
      if (route != null) {
        status = route.getStatus();
      }
      // route is replaced even when the status is not OK, but length and duration then keep their
      // previous values. The reactor hears only about OK results.
      if (route != null && route.getStatus() == DirectionsStatus.OK) {
        // Only the first leg of the first route is used.
        routeLength = route.getRoutes().get(0).getLegs().get(0).getDistance().getValue();
        routeDuration = route.getRoutes().get(0).getLegs().get(0).getDuration().getValue();
        if (reactor != null) {
          reactor.handle(this);
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace(System.err);
    }
  }

  public IGuardObject getObject() {
    return object;
  }

}
