/*
 * Describes the gRPC health service: the trait declares a unary check and a streaming watch, and
 * the companion holds the service name, its protobuf file descriptor, ScalaPB serializers and one
 * grpc-java method descriptor per call. The method descriptors wrap the serializers in
 * marshallers, so both calls encode and decode messages the same way.
 */
package grpc.health.v1

import org.apache.pekko
import pekko.grpc.ProtobufSerializer
import pekko.grpc.internal.Marshaller
import pekko.grpc.scaladsl.ScalapbProtobufSerializer

import io.grpc.MethodDescriptor

import scala.concurrent.Future

@pekko.grpc.PekkoGrpcGenerated
trait Health {
  def check(in: HealthCheckRequest): Future[HealthCheckResponse]
  def watch(in: HealthCheckRequest): pekko.stream.scaladsl.Source[HealthCheckResponse, pekko.NotUsed]
}

@pekko.grpc.PekkoGrpcGenerated
object Health extends pekko.grpc.ServiceDescription {
  val name = "grpc.health.v1.Health"
  val descriptor: com.google.protobuf.Descriptors.FileDescriptor = HealthProto.javaDescriptor

  object Serializers {
    val HealthCheckRequestSerializer: ProtobufSerializer[HealthCheckRequest] =
      new ScalapbProtobufSerializer(HealthCheckRequest.messageCompanion)
    val HealthCheckResponseSerializer: ProtobufSerializer[HealthCheckResponse] =
      new ScalapbProtobufSerializer(HealthCheckResponse.messageCompanion)
  }

  object MethodDescriptors {
    import Serializers._

    /**
     * Both calls share the same request and response types, so only the call type and the method
     * name differ. The full name joins the service name and the method, e.g.
     * grpc.health.v1.Health/Check.
     */
    private def methodDescriptor(method: String, methodType: MethodDescriptor.MethodType) =
      MethodDescriptor.newBuilder[HealthCheckRequest, HealthCheckResponse]()
        .setType(methodType)
        .setFullMethodName(MethodDescriptor.generateFullMethodName(name, method))
        .setRequestMarshaller(new Marshaller(HealthCheckRequestSerializer))
        .setResponseMarshaller(new Marshaller(HealthCheckResponseSerializer))
        .build()

    val checkDescriptor: MethodDescriptor[HealthCheckRequest, HealthCheckResponse] =
      methodDescriptor("Check", MethodDescriptor.MethodType.UNARY)
    /**
     * Watch is server streaming, so one request may get a stream of responses, while Check answers
     * once.
     */
    val watchDescriptor: MethodDescriptor[HealthCheckRequest, HealthCheckResponse] =
      methodDescriptor("Watch", MethodDescriptor.MethodType.SERVER_STREAMING)
  }
}
