/**
 * Declares parameters across the replay format package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.valranix.ranked.replay.format;

import javax.annotation.ParametersAreNonnullByDefault;
