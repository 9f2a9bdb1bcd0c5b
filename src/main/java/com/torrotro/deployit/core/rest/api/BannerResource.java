package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.banner.sql.SqlRepositoryBannerService;
import com.torrotro.deployit.core.api.BannerService;
import com.torrotro.deployit.core.api.dto.BannerInfo;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.security.permission.PlatformPermissions;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.torrotro.deployit.checks.Checks.checkNotNull;

/** The banner messages, one per kind, kept in the repository database; only an admin sets them. */
@Controller
public class BannerResource extends AbstractSecuredResource implements BannerService {

    @Autowired
    private SqlRepositoryBannerService bannerService;

    @Override
    public BannerInfo getBannerInfo(BannerInfo.BannerKind kindFilter) {
        checkNotNull(kindFilter, "kind");
        return bannerService.get(kindFilter).getOrElse(() -> new BannerInfo(kindFilter, ""));
    }

    @Override
    public void updateBannerInfo(BannerInfo info) {
        checkPermission(PlatformPermissions.ADMIN);
        checkNotNull(info.getKind(), "kind");
        bannerService.update(info);
    }
}
