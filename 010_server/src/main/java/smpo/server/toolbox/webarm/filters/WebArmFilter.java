package smpo.server.toolbox.webarm.filters;

/**
 * Marker interface for all filter classes.
 */
public interface WebArmFilter {
}
