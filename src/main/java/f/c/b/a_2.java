package f.c.b;

/**
 * Helper held by the trip screen; it has no members.
 */
public class a_2 {
}
