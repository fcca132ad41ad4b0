/**
 * Declares method parameters in this package non-null by default, unless individually annotated
 * otherwise.
 */
@ParametersAreNonnullByDefault
package com.valranix.ranked.mixin;

import javax.annotation.ParametersAreNonnullByDefault;
