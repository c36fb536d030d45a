// Stand-in for the IMDA SDK's MDA event callback (com.zenvovo.imda.sdk.client.callbacks.IMdaEventsListener); no member is called here.
package com.zenvovo.imda.sdk.client.callbacks;

public interface IMdaEventsListener {
}
