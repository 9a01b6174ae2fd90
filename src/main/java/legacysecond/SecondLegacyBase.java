package legacysecond;

/** Base of the deprecated {@code legacy.LegacyCompatB}; it carries no state or behaviour. */
public class SecondLegacyBase {
}
