package com.zenletor.hack

import com.google.gson.reflect.TypeToken

/**
 * Specialises TypeToken for Endpoint.
 */
class EndpointType : TypeToken<Endpoint>()
