/**
 * Treats every method parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.valranix.ranked.replay.packet;

import javax.annotation.ParametersAreNonnullByDefault;
