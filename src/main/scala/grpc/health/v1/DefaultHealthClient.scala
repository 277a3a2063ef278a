package grpc.health.v1

import akka.grpc.internal.ScalaUnaryRequestBuilder
import akka.grpc.internal.ScalaServerStreamingRequestBuilder

import akka.grpc.GrpcClientSettings
import akka.grpc.scaladsl.SingleResponseRequestBuilder
import akka.grpc.scaladsl.StreamResponseRequestBuilder

import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import akka.NotUsed
import akka.actor.ClassicActorSystemProvider

import akka.grpc.internal.{ NettyClientUtils, ClientState, InternalChannel }
import akka.Done
import akka.stream.scaladsl.Source

/**
 * gRPC client for the Health service.
 */
@akka.grpc.AkkaGrpcGenerated
final class DefaultHealthClient(settings: GrpcClientSettings)(
    implicit sys: ClassicActorSystemProvider)
    extends HealthClient {

  private implicit val ex: ExecutionContext = sys.classicSystem.dispatcher

  /**
   * Call options are derived once from the settings and shared by every request builder.
   */
  private val options = NettyClientUtils.callOptions(settings)
  private val clientState = new ClientState(settings, akka.event.Logging(sys.classicSystem, classOf[DefaultHealthClient]))

  private def checkRequestBuilder(channel: InternalChannel) =
    new ScalaUnaryRequestBuilder(Health.MethodDescriptors.checkDescriptor, channel, options, settings)
  private def watchRequestBuilder(channel: InternalChannel) =
    new ScalaServerStreamingRequestBuilder(Health.MethodDescriptors.watchDescriptor, channel, options, settings)

  override def check(): SingleResponseRequestBuilder[HealthCheckRequest, HealthCheckResponse] =
    // The builder is created on every call from clientState.internalChannel, so each request uses
    // whatever channel the client state currently holds rather than one captured when the client
    // was constructed.
    checkRequestBuilder(clientState.internalChannel)

  def check(in: HealthCheckRequest): Future[HealthCheckResponse] =
    // Invokes a builder with no extra headers or per-call settings.
    check().invoke(in)
  override def watch(): StreamResponseRequestBuilder[HealthCheckRequest, HealthCheckResponse] =
    // As with check(), a fresh builder is taken from the current internal channel on each call.
    watchRequestBuilder(clientState.internalChannel)

  def watch(in: HealthCheckRequest): Source[HealthCheckResponse, NotUsed] =
    watch().invoke(in)

  /**
   * Initiates a graceful shutdown. Already-started requests will be continued until completion. New
   * requests will fail. Invoke `closed()` if you want to be notified when all requests have
   * completed and shutdown has completed fully.
   */
  override def close(): Future[Done] =
    clientState.close()

  /**
   * Returns a `Future` that is completed successfully when all in-flight requests have been completed
   * and the underlying transport has been shut down - after `close()` has been called and eventual
   * ongoing requests have completed.
   *
   * The `Future` completes with a failure if the transport shuts down abruptly due to a transport
   * error - for example by a socket error - while there are still requests in flight.
   */
  override def closed: Future[Done] =
    clientState.closed
}

@akka.grpc.AkkaGrpcGenerated
object DefaultHealthClient {

  /**
   * Creates an instance of [[DefaultHealthClient]] which will use the supplied client settings to
   * make connections to the server.
   */
  def apply(settings: GrpcClientSettings)(implicit sys: ClassicActorSystemProvider): HealthClient =
    // The result is typed as HealthClient, so callers see only the trait.
    new DefaultHealthClient(settings)

}
