package legacyfirst;

/** Base of the deprecated {@code legacy.LegacyCompatA}; it carries no state or behaviour. */
public class FirstLegacyBase {
}
