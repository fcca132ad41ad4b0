/**
 * Makes method parameters in the screen package non-null by default, under JSR-305.
 */
@ParametersAreNonnullByDefault
package com.valranix.ranked.client.screen;

import javax.annotation.ParametersAreNonnullByDefault;
