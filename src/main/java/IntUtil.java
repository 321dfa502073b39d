/**
 * Integer range helpers: clamp limits a value to [min, max], isInside tests the open range,
 * isWithin the closed range and isWithinEnd the half-open range [min, max).
 */
public class IntUtil {
    
    public static final int clamp(int value, int min, int max) {
        if (value < min) return min;
        else if (value > max) return max;
        return value;
    }
    
    public static final boolean isInside(int value, int min, int max) {
        return value > min && value < max;
    }
    
    public static final boolean isWithin(int value, int min, int max) {
        return value >= min && value <= max;
    }
    
    public static final boolean isWithinEnd(int value, int min, int max) {
        return value >= min && value < max;
    }
}
