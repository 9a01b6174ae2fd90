/*
 * Deprecated empty subclass; all of its behaviour comes from the extended base.
 */
package legacy;

@Deprecated
public class LegacyCompatB extends legacysecond.SecondLegacyBase {
}
