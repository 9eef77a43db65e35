package remote

import io.grpc.StatusException
import io.grpc.StatusRuntimeException

/**
 * The checked call failure that carries a status.
 */
typealias CallFailedException = StatusException

/**
 * The unchecked call failure that carries a status.
 */
typealias CallFailedRuntimeException = StatusRuntimeException
