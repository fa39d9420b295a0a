package com.zenletor.hack

import unnamed.h71

/**
 * Specialises h71 for Endpoint.
 */
class EndpointType : h71<Endpoint>()
