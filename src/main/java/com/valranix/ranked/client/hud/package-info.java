/**
 * Marks every parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.valranix.ranked.client.hud;

import javax.annotation.ParametersAreNonnullByDefault;
