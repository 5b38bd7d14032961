package smpo.common.interfaces;

/**
 * Declares nothing beyond IPhone, so it serves only as a distinct type.
 */
public interface IWatcherPhone extends smpo.common.interfaces.IPhone {
}
