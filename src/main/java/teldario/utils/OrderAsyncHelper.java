package teldario.utils;

/**
 * Helper held by the trip screen; it has no members.
 */
public class OrderAsyncHelper {
}
