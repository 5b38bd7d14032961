package smpo.common.interfaces;

import java.io.IOException;

public interface IRouter
{
    IGuardGroup getGroup();

    IGuardObject getObject();

    double getRouteLength();

    long getRouteDuration();

    /**
     * Both refresh forms can throw IOException. The overload takes a raw IReactor.
     */
    void refreshRoute() throws IOException;

    void refreshRoute(IReactor handler) throws IOException;
}
