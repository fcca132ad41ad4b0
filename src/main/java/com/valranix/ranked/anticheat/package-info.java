/**
 * Treats every parameter in the anticheat package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.valranix.ranked.anticheat;

import javax.annotation.ParametersAreNonnullByDefault;
