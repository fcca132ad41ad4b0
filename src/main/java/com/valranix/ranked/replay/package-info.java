/**
 * Declares parameters across the replay package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.valranix.ranked.replay;

import javax.annotation.ParametersAreNonnullByDefault;
