package grpc.health.v1

import scala.concurrent.ExecutionContext
import scala.concurrent.Future

import org.apache.pekko
import pekko.actor.ActorSystem
import pekko.actor.ClassicActorSystemProvider
import pekko.annotation.ApiMayChange
import pekko.grpc.internal.TelemetryExtension
import pekko.grpc.scaladsl.GrpcExceptionHandler
import pekko.grpc.scaladsl.GrpcMarshalling
import pekko.grpc.scaladsl.MetadataBuilder
import pekko.grpc.scaladsl.ServerReflection
import pekko.grpc.scaladsl.ServiceHandler
import pekko.grpc.PekkoGrpcGenerated
import pekko.grpc.Trailers
import pekko.http.scaladsl.model.HttpRequest
import pekko.http.scaladsl.model.HttpResponse
import pekko.http.scaladsl.model.StatusCodes
import pekko.http.scaladsl.model.Uri.Path

/**
 * Request handlers for the Health power API.
 */
@PekkoGrpcGenerated
@ApiMayChange
object HealthPowerApiHandler {
  /**
   * Already completed futures are built once and shared by every request that no handler matches.
   */
  private val notFound: Future[HttpResponse] =
    Future.successful(HttpResponse(StatusCodes.NotFound))
  private val unsupportedMediaType: Future[HttpResponse] =
    Future.successful(HttpResponse(StatusCodes.UnsupportedMediaType))

  /**
   * Creates a HttpRequest handler for Health based on the given implementation of HealthPowerApi.
   *
   * @param implementation      The HealthPowerApi implementation to back a service handler
   * @param system              The ActorSystem used by the HealthPowerApi
   * @return                    Handler for a new Health stack
   */
  def apply(implementation: HealthPowerApi)(
    implicit system: ClassicActorSystemProvider):
      // The notFound fallback makes the handler total, so any unmatched path gets 404.
      HttpRequest => Future[HttpResponse] =
    partial(implementation)
      .orElse[HttpRequest, Future[HttpResponse]] { case _ => notFound }

  /**
   * Creates a HttpRequest handler for Health based on the given implementation of HealthPowerApi.
   *
   * @param implementation      The HealthPowerApi implementation to back a service handler
   * @param eHandler            Error handler mapping throwables to gRPC `Status` to be returned to the caller
   * @param system              The ActorSystem used by the HealthPowerApi
   * @return                    Handler for a new Health stack
   */
  def apply(implementation: HealthPowerApi, eHandler: ActorSystem => PartialFunction[scala.Throwable, Trailers])(
    implicit system: ClassicActorSystemProvider):
      HttpRequest => Future[HttpResponse] =
    partial(implementation, Health.name, eHandler)
      .orElse[HttpRequest, Future[HttpResponse]] { case _ => notFound }

  /**
   * Creates a HttpRequest handler for Health based on the given implementation of HealthPowerApi.
   *
   * @param implementation      The HealthPowerApi implementation to back a service handler
   * @param prefix              Prefix that all RPC paths needs to be prefixed with, e.g. {{{"my.service"}}} if the
   *                            package was not specified in the .proto file
   * @param system              The ActorSystem used by the HealthPowerApi
   * @return                    Handler for a new Health stack
   */
  def apply(implementation: HealthPowerApi, prefix: String)(
    implicit system: ClassicActorSystemProvider):
      HttpRequest => Future[HttpResponse] =
    partial(implementation, prefix)
      .orElse[HttpRequest, Future[HttpResponse]] { case _ => notFound }

  /**
   * Creates a HttpRequest handler for Health based on the given implementation of HealthPowerApi.
   *
   * @param implementation      The HealthPowerApi implementation to back a service handler
   * @param prefix              Prefix that all RPC paths needs to be prefixed with, e.g. {{{"my.service"}}} if the
   *                            package was not specified in the .proto file
   * @param eHandler            Error handler mapping throwables to gRPC `Status` to be returned to the caller
   * @param system              The ActorSystem used by the HealthPowerApi
   * @return                    Handler for a new Health stack
   */
  def apply(implementation: HealthPowerApi, prefix: String, eHandler: ActorSystem => PartialFunction[scala.Throwable, Trailers])(
    implicit system: ClassicActorSystemProvider):
      HttpRequest => Future[HttpResponse] =
    partial(implementation, prefix, eHandler)
      .orElse[HttpRequest, Future[HttpResponse]] { case _ => notFound }

  /**
   * Creates a HttpRequest handler for Health based on the given implementation of HealthPowerApi
   * with ServerReflection.
   *
   * @param implementation      The HealthPowerApi implementation to back a service handler
   * @param system              The ActorSystem used by the HealthPowerApi
   * @return                    Handler for a new Health stack with ServerReflection
   */
  def withServerReflection(implementation: HealthPowerApi)(
    implicit system: ClassicActorSystemProvider):
      HttpRequest => Future[HttpResponse] =
    // Reflection lists only Health, and this handler uses the default prefix Health.name.
    ServiceHandler.concatOrNotFound(
      partial(implementation),
      ServerReflection.partial(List(Health))(system)
    )

  /**
   * Creates a partial HttpRequest handler for the rpcs that HealthPowerApi implements.
   * This can be composed with other handlers with {{{ ServiceHandler.concatOrNotFound }}} before wrapping with
   * {{{ ServiceHandler.withServerReflection }}} for ServerReflection enabled handlers.
   *
   * @param implementation      The HealthPowerApi implementation to back a service handler
   * @param prefix              Prefix used for the service is provided by this parameter.
   * @param eHandler            Error handler mapping throwables to gRPC `Status` to be returned to the caller.
   * @param system              The ActorSystem used by the HealthPowerApi protocol.
   * @return                    Partial handler for only the rpcs that HealthPowerApi handles
   */
  def partial(
    implementation: HealthPowerApi,
    prefix: String = Health.name,
    eHandler: ActorSystem => PartialFunction[scala.Throwable, Trailers] = GrpcExceptionHandler.defaultMapper,
  )(implicit system: ClassicActorSystemProvider):
      PartialFunction[HttpRequest, Future[HttpResponse]] = {

    // The map and flatMap steps below run on the system materializer's execution context.
    val mat = pekko.stream.SystemMaterializer(system).materializer
    implicit val ec: ExecutionContext = mat.executionContext

    val spi = TelemetryExtension(system).spi

    def handle(request: HttpRequest, method: String): Future[HttpResponse] =
      // negotiated yields None when the request's content type is not a supported gRPC encoding,
      // which is answered with 415.
      GrpcMarshalling.negotiated(request,
        (reader, writer) => {
          val response = method match {
            case "Check" =>
              // Metadata comes from the request's own headers, so the implementation sees what the
              // client sent.
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Health.Serializers.HealthCheckRequestSerializer, mat, reader)
                .flatMap(implementation.check(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Health.Serializers.HealthCheckResponseSerializer, writer, system))
            // watch is used with map, not flatMap, and its result goes to marshalStream, so it is
            // a stream of responses rather than a Future.
            case "Watch" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Health.Serializers.HealthCheckRequestSerializer, mat, reader)
                .map(implementation.watch(_, metadata))
                .map(e => GrpcMarshalling.marshalStream(e, eHandler)(Health.Serializers.HealthCheckResponseSerializer, writer, system))
            // A path with the right prefix but an unknown method still matches, so it fails here
            // and becomes a gRPC error through recoverWith below, not a 404.
            case m =>
              Future.failed(new NotImplementedError(s"Not implemented: $m"))
          }
          // Failures from unmarshalling, from the implementation or from an unknown method are
          // turned into gRPC trailers by eHandler, so the caller gets a gRPC status instead of a
          // failed HTTP future.
          response.recoverWith(GrpcExceptionHandler.from(eHandler(system.classicSystem))(system, writer))
        }
      ).getOrElse(unsupportedMediaType)

    // A request whose path is not exactly /prefix/method yields None, so the partial function is
    // undefined there and a later orElse or concatOrNotFound handler gets it instead.
    Function.unlift((req: HttpRequest) =>
      req.uri.path match {
        // Exact path match: /<prefix>/<method>
        case Path.Slash(Path.Segment(`prefix`, Path.Slash(Path.Segment(method, Path.Empty)))) =>
          // handle gets the request returned by the telemetry hook, so any change the hook makes
          // is what gets unmarshalled.
          Some(handle(spi.onRequest(prefix, method, req), method))
        case _ =>
          None
      })
  }

}
