/*
 * Fetches floor lists and per-floor planar graphs over HTTP and hands them to CallBack objects on
 * the Android main thread. Each request method first asks the IDataSourceCache and, on a hit,
 * posts the cached value. On a miss it builds a GET request carrying the app key and enqueues it
 * on the shared OkHttp client; the worker-thread callback then checks the status, reads and parses
 * the body, posts a result or a DataException, and stores good data in the cache. Tracked calls
 * and queued posts let cancelAll stop pending work, and clearCache empties both the HTTP disk
 * cache and the data cache.
 */
package com.midaza.gl.data.impl;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.midaza.gl.data.CallBack;
import com.midaza.gl.data.IDataSourceCache;
import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.data.model.PlanarGraph;
import com.midaza.gl.exception.DataException;
import com.midaza.gl.util.StringUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ApiDataSource extends BaseDataSource {

    /**
     * Shared client from HttpClientFactory, so its disk cache and connection pool are the same
     * ones OkHttpPoiSearcher uses.
     */
    private OkHttpClient httpClient;

    /**
     * Bound to the main looper; every callback is posted here, and cancelAll removes whatever is
     * still queued.
     */
    private final Handler mainHandler;
    /**
     * Calls still in flight, kept so cancelAll can cancel them. Each call is added before it is
     * enqueued, and its callback removes it, on a worker thread, before reporting; a copy-on-write
     * list lets those threads change it while cancelAll walks it.
     */
    private List<Call> calls		= new CopyOnWriteArrayList<>();
    /**
     * Never null once constructed: a null argument becomes an EmptyDataSourceCache, whose loads
     * always miss and whose stores do nothing.
     */
    private IDataSourceCache cache		= null;
	/**
	 * Sent as the APPKEY header of every request; a 401 reply from the server is reported as
	 * DataException.appKeyError.
	 */
	private final String appKey;

    /**
     * <p>初始化</p>
     * @param appKey		数据服务密钥
     * @param cache			数据缓存器
     */
    public ApiDataSource(String appKey, IDataSourceCache cache) {
    	this.appKey 			= appKey;
        this.cache 				= null == cache ? new EmptyDataSourceCache() : cache;;
		this.httpClient 		= HttpClientFactory.getClient();
		this.mainHandler 		= new Handler(Looper.getMainLooper());
    }

    /**
     * Only a 401, a missing body or an empty body become failures here; whatever parseFloors
     * returns, even null or an empty list, goes to onResponse and into the cache.
     */
    @Override
    public void requestFloorWithMap(final String mapId, final CallBack<List<FloorDataModel>> callback) {

        List<FloorDataModel> cacheData = cache.loadFloorDataWithMap(mapId);

        // A hit is answered with no network call, yet still asynchronously through the main
        // handler, never from inside this method.
        if(cacheData != null) {
        	postToMain(new Runnable() {
				
				@Override
				public void run() {
					callback.onResponse(cacheData);
				}
			});
            cache.putFloorDataWithMap(mapId, cacheData);
            return;
        }

    	String requestUrl 				= "https://apisdk.mapservice.example/floor/bymap/%s?coordinateType=2";
    	// For mapId m1 the path becomes floor/bymap/m1?coordinateType=2; RequestFactory then
    	// passes the whole URL through MapEngine.serviceUrl.
    	requestUrl						= URLDecoder.decode(String.format(requestUrl, mapId));
        final Request request 			= RequestFactory.buildGetRequestWithAppKey(requestUrl, appKey);
        final Call call 				= httpClient.newCall(request);
        
        calls.add(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
            	calls.remove(call);

            	postToMain(new Runnable() {
					
					@Override
					public void run() {
						callback.onFailure(e);
					}
				});
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
            	calls.remove(call);

                // The response is closed here because its body is never read on this path, which
                // releases the connection.
                if (401 == response.code()) {
                	response.close();
                	postToMain(new Runnable() {
						
						@Override
						public void run() {
							callback.onFailure(DataException.appKeyError());
						}
					});
                    return;
                }

                // A missing body and an empty body string both map to serviceBodyNull, so callers
                // cannot tell them apart.
                if (null == response.body()) {
                	postToMain(new Runnable() {
                		@Override
                		public void run() {
                			callback.onFailure(DataException.serviceBodyNull());
                		}
                	});
                    return;
                }

                String body = response.body().string();

                if (com.midaza.gl.util.StringUtils.isEmpty(body)) {
                	postToMain(new Runnable() {
                		@Override
                		public void run() {
                			callback.onFailure(DataException.serviceBodyNull());
                		}
                	});
                    return;
                }

                // Parsing stays on the OkHttp worker thread, so only the finished list crosses to
                // the main thread.
                final List<FloorDataModel> data 	= DataParser.parseFloors(
                        DataFormatConstants.NagrandDataFormatConstants,
                        body
                );
                
                postToMain(new Runnable() {
					@Override
					public void run() {
						callback.onResponse(data);
					}
				});

                // Stored after the post is queued; the callback may run before or after this store
                // because the two happen on different threads.
                cache.putFloorDataWithMap(mapId, data);
            }
        });
    }

    /**
     * Unlike the map variant, an empty buildingId fails at once with IllegalArgumentException, any
     * read or parse error is caught and reported as serviceBodyNull, and a null or empty floor
     * list counts as a failure and is not cached.
     */
    @Override
    public void requestFloorWithBuilding(final String buildingId, final CallBack<List<FloorDataModel>> callback) {

    	if(StringUtils.isEmpty(buildingId)) {
			postToMain(new Runnable() {
				
				@Override
				public void run() {
					callback.onFailure(new IllegalArgumentException("buildingId error"));
				}
			});
			return;
    	}

        List<FloorDataModel> cacheData = cache.loadFloorDataWithBuilding(buildingId);

        if(cacheData != null) {
        	postToMain(new Runnable() {
				
				@Override
				public void run() {
					callback.onResponse(cacheData);
				}
			});
            cache.putFloorDataWithBuilding(buildingId, cacheData);
            return;
        }


        String requestUrl = "https://apisdk.mapservice.example/floor/bybuilding/%s?coordinateType=2";
        requestUrl = URLDecoder.decode(String.format(requestUrl, buildingId));

        final Request request	= RequestFactory.buildGetRequestWithAppKey(requestUrl, appKey);
        final Call call 		= httpClient.newCall(request);

        calls.add(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
            	calls.remove(call);

            	postToMain(new Runnable() {
					
					@Override
					public void run() {
						callback.onFailure(e);
					}
				});
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
            	calls.remove(call);

                if (401 == response.code()) {
                	response.close();
                	postToMain(new Runnable() {
						
						@Override
						public void run() {
							callback.onFailure(DataException.appKeyError());
						}
					});
                    return;
                }

                // A null body makes the next line throw NullPointerException, which this catch
                // turns into serviceBodyNull like every other exception in the block.
                try {
                    String body = response.body().string();

                    final List<FloorDataModel> data = DataParser.parseFloors(
                            DataFormatConstants.NagrandDataFormatConstants,
                            body
                    );
                    

                    if (data == null || data.size() == 0) {
                    	postToMain(new Runnable() {
                    		@Override
                    		public void run() {
                    			callback.onFailure(DataException.serviceBodyNull());
                    		}
                    	});
                        return;
                    }

                    postToMain(new Runnable() {
						@Override
						public void run() {
							callback.onResponse(data);
						}
					});

                    cache.putFloorDataWithBuilding(buildingId, data);
                } catch (Exception e) {
                	postToMain(new Runnable() {
                		@Override
                		public void run() {
                			callback.onFailure(DataException.serviceBodyNull());
                		}
                	});
                }

            }
        });
    }

    /**
     * Validates floorId like the building variant; the URL is only formatted, not URL-decoded, and
     * a null parse result is reported as dataFormatError and left out of the cache, while a
     * missing or empty body gives serviceBodyNull.
     */
    @Override
    public void requestPlanarGraph(final String floorId, final CallBack<PlanarGraph> callback) {

    	if(StringUtils.isEmpty(floorId)) {
			postToMain(new Runnable() {
				
				@Override
				public void run() {
					callback.onFailure(new IllegalArgumentException("floorId error"));
				}
			});
			return;
    	}
    	
    	if(cache.loadPlanarGraph(floorId) != null) {
    		final PlanarGraph pg =  cache.loadPlanarGraph(floorId);
    		postToMain(new Runnable() {
				
				@Override
				public void run() {
					callback.onResponse(pg);
				}
			});
    		cache.putPlanarGraph(floorId, pg);
    		return;
    	}

        String requestUrl = "https://apisdk.mapservice.example/geojson/%s?coordinateType=2";
        requestUrl = String.format(requestUrl, floorId);

        final Request request = RequestFactory.buildGetRequestWithAppKey(requestUrl, appKey);
        final Call call = httpClient.newCall(request);

        calls.add(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
            	calls.remove(call);

            	postToMain(new Runnable() {
					
					@Override
					public void run() {
						callback.onFailure(e);
					}
				});
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
            	calls.remove(call);

                if (401 == response.code()) {
                	response.close();
                	postToMain(new Runnable() {
						
						@Override
						public void run() {
							callback.onFailure(DataException.appKeyError());
						}
					});
                    return;
                }

                if (null == response.body()) {
                	postToMain(new Runnable() {
                		@Override
                		public void run() {
                			callback.onFailure(DataException.serviceBodyNull());
                		}
                	});
                    return;
                }

                String body = response.body().string();

                if (com.midaza.gl.util.StringUtils.isEmpty(body)) {
                	postToMain(new Runnable() {
                		@Override
                		public void run() {
                			callback.onFailure(DataException.serviceBodyNull());
                		}
                	});
                    return;
                }

                final PlanarGraph data = DataParser.parsePlanarGraph(floorId, body);

                if (null == data) {
                	postToMain(new Runnable() {
                		@Override
                		public void run() {
                			callback.onFailure(DataException.dataFormatError());
                		}
                	});
                }  else {
                	postToMain(new Runnable() {
						@Override
						public void run() {
							callback.onResponse(data);
						}
					});
                    cache.putPlanarGraph(floorId, data);
                }
            }
        });
    }

    /**
     * Cancels each tracked call not already cancelled, empties the list, then drops every runnable
     * still queued on the main handler, so results posted but not yet run never reach their
     * callbacks. A cancelled call's own onFailure runs on a worker thread and may still post after
     * this method returns.
     */
    @Override
    public void cancelAll() {
        for (Call call : calls) {
            if (!call.isCanceled()) {
                call.cancel();
            }
        }
        calls.clear();
        mainHandler.removeCallbacksAndMessages(null);
    }

	/**
	 * Evicts the OkHttp disk cache shared with other users of HttpClientFactory, then the data
	 * cache; an exception from eviction is swallowed so cache.clear still runs.
	 */
	@Override
	public void clearCache() {
		if(null != httpClient) {
			try {
				httpClient.cache().evictAll();
			} catch (Exception e) {
			}
		}
		cache.clear();
	}

	/**
	 * All results and failures in this class pass through here, so callbacks always run on the
	 * main thread and never synchronously inside a request method.
	 */
	private void postToMain(Runnable run) {
		this.mainHandler.post(run);
	}

}
