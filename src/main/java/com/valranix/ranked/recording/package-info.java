@ParametersAreNonnullByDefault
package com.valranix.ranked.recording;

import javax.annotation.ParametersAreNonnullByDefault;
