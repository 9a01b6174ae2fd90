/*
 * Deprecated empty subclass that inherits all its behaviour from its base.
 */
package legacy;

@Deprecated
public class LegacyCompatA extends legacyfirst.FirstLegacyBase {
}
