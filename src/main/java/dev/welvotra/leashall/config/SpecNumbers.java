package dev.welvotra.leashall.config;

import lombok.experimental.UtilityClass;

@UtilityClass
public class SpecNumbers {

    /**
     * Whether {@code storedValue} is a NaN number.
     */
    public static boolean isNotANumber(Object storedValue) {
        // Null and anything that is not a Number give false; a float NaN stays NaN when widened to
        // double.
        return storedValue instanceof Number number && Double.isNaN(number.doubleValue());
    }
}
