/*
 * Declares the client side of the health service. Each call comes in two forms: one takes the
 * request directly, and the other takes no arguments and returns a request builder to which
 * headers can be added before invoking.
 */
package grpc.health.v1

import akka.NotUsed
import akka.grpc.scaladsl.AkkaGrpcClient
import akka.grpc.scaladsl.SingleResponseRequestBuilder
import akka.grpc.scaladsl.StreamResponseRequestBuilder
import akka.stream.scaladsl.Source

import scala.concurrent.Future

@akka.grpc.AkkaGrpcGenerated
trait HealthClient extends AkkaGrpcClient {
  def check(): SingleResponseRequestBuilder[HealthCheckRequest, HealthCheckResponse]
  def check(in: HealthCheckRequest): Future[HealthCheckResponse]
  def watch(): StreamResponseRequestBuilder[HealthCheckRequest, HealthCheckResponse]
  def watch(in: HealthCheckRequest): Source[HealthCheckResponse, NotUsed]
}
