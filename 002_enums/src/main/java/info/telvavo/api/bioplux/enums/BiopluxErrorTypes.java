package info.telvavo.api.bioplux.enums;

import info.telvavo.api.interfaces.ErrorType;

import java.util.HashMap;
import java.util.Map;

/**
 * Errors raised on the library side, with codes from 1000 up so they stay apart from device reply
 * codes.
 */
public enum BiopluxErrorTypes implements ErrorType {

    ERROR_INVALID_BASE_RATE(1000,"The Base Rate chose cannot be set in Bioplux. Choose between 1 and 1000"),
    ERROR_INVALID_FREQUENCY_DIVISOR(1001,"The Frequency Divisor chose cannot be set in Bioplux. Choose 1 and the chosen Base Rate"),
    ERROR_INVALID_CHANNEL_MASK(1002,"The Channel Mask chose cannot be set in Bioplux. Choose 1000,100,10 or 1"),
    ERROR_INVALID_PORT(1003, "The Source port must be a value higher than 0.");

    private final int value;
    private final String description;

    /**
     * Code-to-constant lookup. It is filled once at class load by the block below, which needs
     * this field declared above it.
     */
    private static Map<Integer, BiopluxErrorTypes> map = new HashMap<>();

    BiopluxErrorTypes(int value, String description) {
        this.value = value;
        this.description = description;
    }

    static {
        // If two constants ever share a code, the later one overwrites the earlier in the map.
        for (BiopluxErrorTypes error : BiopluxErrorTypes.values()) {
            map.put(error.getValue(), error);
        }
    }
    @Override
    public int getValue() {
        return value;
    }
    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Returns null for any code without a constant.
     */
    public static BiopluxErrorTypes fromValue(int value) {
        return map.get(value);
    }
}
