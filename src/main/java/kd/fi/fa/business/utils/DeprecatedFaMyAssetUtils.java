package kd.fi.fa.business.utils;

/**
 * Base of FaMyAssetUtils; it holds no members of its own.
 */
public class DeprecatedFaMyAssetUtils {
}
